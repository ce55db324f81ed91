/*
 * Stand-in for the voucher and account services (redeem voucher / service login, balance check,
 * MSISDN check, create user, send SMS) that client/registration talks to. It answers in the JSON
 * formats VoucherRedeem, VoucherLogin, VoucherChecker, BalanceChecker, CheckMsisdn, CreateUser and
 * SendSms parse, and keeps real state: a voucher on sale is set by the caller as
 * settings "voucher.CODE" = "pack name|data bytes|valid days"; redeemed once, it goes to the
 * account that registers with it, and that account's balance is what this stand-in holds.
 */
package com.talrovel.stubserver;

import com.sun.net.httpserver.HttpExchange;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AccountStub {

    /** A redeemed voucher: its code, pack, data and when it runs out. */
    static class Voucher {
        String code;
        String accountCode;
        String packName;
        long bytes;
        long expires;
    }

    static class Account {
        String username;
        String password;
        String msisdn;
        String radiusUsername;
        String radiusPassword;
        final List<Voucher> vouchers = new ArrayList<>();
    }

    private final StubServer stub;
    /** Redeemed vouchers by code; those without an account yet wait for CheckMsisdn / CreateUser. */
    private final Map<String, Voucher> redeemed = new ConcurrentHashMap<>();
    private final Map<String, Account> accounts = new ConcurrentHashMap<>();
    /** SMS the app asked to send, as "to: body". */
    private final List<String> sms = new ArrayList<>();
    private int next = 1;

    private AccountStub(StubServer stub) {
        this.stub = stub;
    }

    public static void install(StubServer stub) {
        AccountStub accounts = new AccountStub(stub);
        stub.http().createContext("/redeem-voucher", accounts::redeemOrLogin);
        stub.http().createContext("/check-msisdn", accounts::checkMsisdn);
        stub.http().createContext("/create-user", accounts::createUser);
        stub.http().createContext("/send-sms", accounts::sendSms);
        stub.http().createContext("/check-balance", accounts::balance);
    }

    private static JSONObject json(HttpExchange exchange) throws IOException {
        try {
            return (JSONObject) new JSONParser().parse(StubServer.body(exchange));
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    private static void reply(HttpExchange exchange, JSONObject answer) throws IOException {
        StubServer.send(exchange, 200, "application/json", answer.toJSONString().getBytes("UTF-8"));
    }

    @SuppressWarnings("unchecked")
    private static JSONObject invalid(String code, String error) {
        JSONObject answer = new JSONObject();
        answer.put("Result", "Invalid");
        answer.put("ErrorCode", code);
        answer.put("Error", error);
        return answer;
    }

    @SuppressWarnings("unchecked")
    private static JSONObject valid(Account account) {
        JSONObject answer = new JSONObject();
        answer.put("Result", "Valid");
        answer.put("NeedsRegistration", "no");
        answer.put("RadiusUsername", account.radiusUsername);
        answer.put("RadiusPassword", account.radiusPassword);
        return answer;
    }

    /** One URL for both: {"voucher"} redeems (VoucherRedeem), {"username","password"} logs in (VoucherLogin). */
    @SuppressWarnings("unchecked")
    private synchronized void redeemOrLogin(HttpExchange exchange) throws IOException {
        JSONObject request = json(exchange);
        String code = (String) request.get("voucher");
        if (code == null) {
            Account account = accounts.get(String.valueOf(request.get("username")));
            if (account == null || !account.password.equals(request.get("password"))) {
                reply(exchange, invalid("1", "Wrong username or password"));
            } else {
                reply(exchange, valid(account));
            }
            return;
        }
        String sale = stub.settings.get("voucher." + code);
        if (sale == null) {
            reply(exchange, invalid("2", "Unknown voucher"));
        } else if (redeemed.containsKey(code)) {
            reply(exchange, invalid("3", "Voucher already redeemed"));
        } else {
            String[] parts = sale.split("\\|");
            Voucher voucher = new Voucher();
            voucher.code = code;
            voucher.accountCode = "AC" + (next++);
            voucher.packName = parts[0];
            voucher.bytes = Long.parseLong(parts[1]);
            // Validity counts from the moment of redemption, in days of 86,400,000 ms each. For
            // example, a sale of "Pack|1000|30" expires 2,592,000,000 ms after redeeming.
            voucher.expires = System.currentTimeMillis() + Long.parseLong(parts[2]) * 86400000L;
            redeemed.put(code, voucher);
            JSONObject answer = new JSONObject();
            answer.put("Result", "Valid");
            answer.put("AccountCode", voucher.accountCode);
            answer.put("NeedsRegistration", "yes");
            reply(exchange, answer);
        }
    }

    /** The redeemed voucher that the request names with its account code, or null. */
    private Voucher pending(JSONObject request) {
        Voucher voucher = redeemed.get(String.valueOf(request.get("voucher")));
        return voucher != null && voucher.accountCode.equals(request.get("accountCode")) ? voucher : null;
    }

    private Account byMsisdn(Object msisdn) {
        for (Account account : accounts.values()) {
            if (account.msisdn.equals(msisdn)) {
                return account;
            }
        }
        return null;
    }

    /** A known number gets the voucher and its credentials; a new one is asked to register under the suffix. */
    @SuppressWarnings("unchecked")
    private synchronized void checkMsisdn(HttpExchange exchange) throws IOException {
        JSONObject request = json(exchange);
        Voucher voucher = pending(request);
        Account account = byMsisdn(request.get("msisdn"));
        if (voucher == null) {
            reply(exchange, invalid("4", "Voucher not redeemed"));
        } else if (account != null) {
            if (!account.vouchers.contains(voucher)) {
                account.vouchers.add(voucher);
            }
            reply(exchange, valid(account));
        } else {
            JSONObject answer = invalid("6", "New number");
            answer.put("UsernameSuffix", stub.settings.getOrDefault("account.suffix", "stub.localhost"));
            reply(exchange, answer);
        }
    }

    @SuppressWarnings("unchecked")
    private synchronized void createUser(HttpExchange exchange) throws IOException {
        JSONObject request = json(exchange);
        Voucher voucher = pending(request);
        String username = (String) request.get("username");
        if (voucher == null) {
            reply(exchange, invalid("4", "Voucher not redeemed"));
        } else if (username == null || accounts.containsKey(username)) {
            reply(exchange, invalid("7", "Username taken"));
        } else {
            Account account = new Account();
            account.username = username;
            account.password = (String) request.get("password");
            account.msisdn = String.valueOf(request.get("cellnumber"));
            account.radiusUsername = "radius" + (next++) + "@" + stub.settings.getOrDefault("account.suffix", "stub.localhost");
            // The Radius password is just the nanosecond clock in hex at creation time. The stub
            // never stores or checks it anywhere else.
            account.radiusPassword = Long.toHexString(System.nanoTime());
            account.vouchers.add(voucher);
            accounts.put(username, account);
            stub.issued.add(account.radiusUsername);
            reply(exchange, valid(account));
        }
    }

    private synchronized void sendSms(HttpExchange exchange) throws IOException {
        JSONObject request = json(exchange);
        sms.add(request.get("to") + ": " + request.get("body"));
        StubServer.send(exchange, 200, "");
    }

    /** GET ?operator_subscriber_id= answers BalanceChecker; POST with portal credentials answers VoucherChecker. */
    @SuppressWarnings("unchecked")
    private synchronized void balance(HttpExchange exchange) throws IOException {
        long now = System.currentTimeMillis();
        if ("GET".equals(exchange.getRequestMethod())) {
            String query = String.valueOf(exchange.getRequestURI().getQuery());
            Account account = accounts.get(query.replaceFirst("^operator_subscriber_id=", ""));
            JSONObject answer = new JSONObject();
            if (account == null) {
                answer.put("status", "Failure");
                answer.put("Error", "Unknown subscriber");
            } else {
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
                JSONArray packages = new JSONArray();
                for (Voucher voucher : account.vouchers) {
                    JSONObject item = new JSONObject();
                    item.put("name", voucher.packName);
                    item.put("end_time", format.format(new Date(voucher.expires)));
                    packages.add(item);
                }
                answer.put("status", "Success");
                answer.put("usage_packages", packages);
            }
            reply(exchange, answer);
            return;
        }
        JSONObject request = json(exchange);
        Account account = accounts.get(String.valueOf(request.get("portal_username")));
        if (account == null || !account.password.equals(request.get("portal_password"))) {
            reply(exchange, invalid("1", "Wrong username or password"));
            return;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        JSONArray vouchers = new JSONArray();
        for (Voucher voucher : account.vouchers) {
            JSONObject item = new JSONObject();
            item.put("voucher_id", voucher.accountCode);
            item.put("voucher_code", voucher.code);
            item.put("sku", voucher.packName);
            item.put("expires", format.format(new Date(voucher.expires)));
            item.put("data_as_bytes", Long.toString(voucher.bytes));
            // Remaining data is always the voucher's full byte count here, because this stub never
            // counts any usage against a voucher.
            item.put("data_remaining", Long.toString(voucher.bytes));
            // Remaining time is the seconds left until expiry, floored at 0. For example, an
            // expiry 90,500 ms ahead gives "90".
            item.put("time_remaining", Long.toString(Math.max(0, (voucher.expires - now) / 1000)));
            item.put("voucher_pack_name", voucher.packName);
            vouchers.add(item);
        }
        JSONObject answer = new JSONObject();
        answer.put("Result", "Valid");
        answer.put("Vouchers", vouchers);
        reply(exchange, answer);
    }
}
