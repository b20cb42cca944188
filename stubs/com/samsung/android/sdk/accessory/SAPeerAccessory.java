// Stand-in for the Samsung accessory SDK's SAPeerAccessory (Samsung accessory framework not available):
// the device a peer agent runs on.
package com.samsung.android.sdk.accessory;

public class SAPeerAccessory {
    private final String name, address;

    public SAPeerAccessory(String name, String address) {
        this.name = name;
        this.address = address;
    }

    public String getVendorId() {
        return "standin";
    }

    public String getProductId() {
        return "watch";
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public long getId() {
        return address.hashCode();
    }
}
