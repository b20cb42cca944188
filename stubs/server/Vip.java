/*
 * Server stand-in (not part of the app): the VIP club's HTTP answers. It keeps the applications
 * received (the fields the app sent), one order per applicant with an id and a total it computes from
 * the form (membership plus each extra insurance copy), the pay order parameters it hands out for
 * WeChat Pay and Alipay, and the purchase state per user. Billing never confirms a payment here, so
 * every order stays unpaid.
 */
package server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;

final class Vip {
    /** Price of a year's membership and of each insurance copy added to the form, in yuan. */
    static final int MEMBERSHIP = 199, INSURANCE_COPY = 50;
    private static final String[] FORM = {"userid", "realName", "credentials_code", "gender", "profession",
            "email", "address", "mobile_code", "insurance_add"};

    static final class Order {
        String id;
        String total;
        Map<String, String> application;
        long payTime;
        int payRequests;
    }

    /** userid -> the order made for the user's application */
    private final Map<String, Order> byUser = new LinkedHashMap<String, Order>();
    private final Map<String, Order> byId = new HashMap<String, Order>();
    private int lastOrder;

    static boolean handles(String path) {
        return path.startsWith("/html/api/associator/") || path.startsWith("/html/pay/");
    }

    void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = HttpSide.query(ex.getRequestURI().getRawQuery());
        String json;
        synchronized (this) {
            if (path.endsWith("/apply.api.jsp")) {
                json = apply(q);
            } else if (path.endsWith("/buy.state.jsp") && "POST".equals(ex.getRequestMethod())) {
                q.putAll(HttpSide.query(new String(read(ex.getRequestBody()), "UTF-8")));
                json = buyState(q.get("userid"));
            } else if (path.endsWith("/wechatOrderGen.jsp") || path.endsWith("/alipayOrderGen.jsp")) {
                json = payOrder(q.get("userid"), q.get("orderid"), path.endsWith("/wechatOrderGen.jsp"));
            } else {
                json = null;
            }
        }
        byte[] body = json == null ? new byte[0] : json.getBytes("UTF-8");
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(json == null ? 404 : 200, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            OutputStream out = ex.getResponseBody();
            out.write(body);
        }
        ex.close();
    }

    /** A form with every field makes (or, while unpaid, remakes) the applicant's order. */
    private String apply(Map<String, String> form) {
        for (String field : FORM) {
            String v = form.get(field);
            if (v == null || v.trim().isEmpty()) {
                return refusal("申请信息不完整");
            }
        }
        String userid = form.get("userid");
        for (Map.Entry<String, Order> e : byUser.entrySet()) {
            if (!e.getKey().equals(userid)
                    && form.get("credentials_code").equals(e.getValue().application.get("credentials_code"))) {
                return refusal("该证件已被其他用户申请");
            }
        }
        Order order = byUser.get(userid);
        if (order != null && order.payTime > 0) {
            return refusal("您已是会员");
        }
        int copies;
        try {
            copies = Integer.parseInt(form.get("insurance_add"));
        } catch (NumberFormatException e) {
            return refusal("申请信息不完整");
        }
        if (order == null) {
            order = new Order();
            order.id = String.format("VIP%08d", ++lastOrder);
            byUser.put(userid, order);
            byId.put(order.id, order);
        }
        order.application = new HashMap<String, String>(form);
        order.total = (MEMBERSHIP + INSURANCE_COPY * copies) + ".00";
        return "{\"state\":1,\"order_id\":\"" + order.id + "\",\"pay_total\":\"" + order.total + "\"}";
    }

    /** Paid or not, with the time of payment; only a user who applied has a purchase. */
    private String buyState(String userid) {
        Order order = userid == null ? null : byUser.get(userid);
        if (order == null) {
            return refusal("未申请会员");
        }
        return "{\"state\":1,\"order_id\":\"" + order.id + "\",\"pay_state\":" + (order.payTime > 0 ? 1 : 0)
                + ",\"pay_datetime\":" + order.payTime + "}";
    }

    /** The parameters the payment app needs for this user's unpaid order. */
    private String payOrder(String userid, String orderId, boolean wechat) throws IOException {
        Order order = orderId == null ? null : byId.get(orderId);
        if (order == null || !order.equals(byUser.get(userid))) {
            return refusal("订单不存在");
        }
        if (order.payTime > 0) {
            return refusal("订单已支付");
        }
        String prepay = order.id + "-" + (++order.payRequests);
        long now = System.currentTimeMillis() / 1000;
        String body;
        if (wechat) {
            String fields = "\"appid\":\"wxvipclub\",\"partnerid\":\"vipclub\",\"prepayid\":\"" + prepay
                    + "\",\"noncestr\":\"" + Long.toHexString(now * 31 + order.payRequests)
                    + "\",\"timestamp\":\"" + now + "\",\"package\":\"Sign=WXPay\"";
            body = URLEncoder.encode("{" + fields + ",\"sign\":\"" + md5(fields) + "\"}", "UTF-8");
        } else {
            String biz = "{\"out_trade_no\":\"" + prepay + "\",\"total_amount\":\"" + order.total
                    + "\",\"subject\":\"VIP\"}";
            String fields = "app_id=vipclub&biz_content=" + URLEncoder.encode(biz, "UTF-8")
                    + "&method=alipay.trade.app.pay&timestamp=" + now;
            body = fields + "&sign=" + md5(fields);
        }
        return "{\"state\":1,\"pay_state\":1,\"msg\":\"\",\"pay_response_body\":" + quote(body) + "}";
    }

    private static String refusal(String msg) {
        return "{\"state\":0,\"msg\":" + quote(msg) + "}";
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static String md5(String s) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
