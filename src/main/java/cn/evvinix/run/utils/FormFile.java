/*
 * Holds one file part of a multipart form: the form field name, the file name to send, its content
 * type and the stream that supplies its bytes.
 */
package cn.evvinix.run.utils;

import java.io.InputStream;

public class FormFile {
        private String name;
        private String fileName;
        private String contentType = "application/octet-stream";
        private InputStream stream;

        public FormFile(String formFieldName, InputStream stream, String filname, String contentType) {
                name = formFieldName;
                fileName = filname;
                this.stream = stream;
                // A null content type leaves the default application/octet-stream in place, so the
                // getter does not return null.
                if(contentType !=null) this.contentType = contentType;
        }

        public InputStream getStream() {
                return stream;
        }

        public String getName() {
                return name;
        }

        public String getFileName() {
                return fileName;
        }

        public String getContentType() {
                return contentType;
        }
}
