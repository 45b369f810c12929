package de.dallatix.gps.mde.mpark;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Pair;

import de.dallatix.gps.mde.R;
import de.dallatix.gps.mde.tools.Logger;
import de.dallatix.gps.mde.tools.helper.UserAgentInterceptor;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.Credentials;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

public abstract class BaseParkingProvider {

    public static final int STATE_OK = -1;
    public static final int STATE_BAD_LOGIN = 1;
    public static final int STATE_INVALID_SESSION = 2;
    public static final int STATE_UNKNOWN_KFZ = 3;
    public static final int STATE_UNKNOWN_ERROR = 4;
    public static final int STATE_TIMEOUT = 5;
    public static final int STATE_INVALID_INPUT = 6;
    public static final int STATE_INVALID_CONFIGURATION = 7;

    protected String gateway;
    protected String user;
    protected String password;
    protected String stadt;
    protected int timeout = 20 * 1000;
    protected Context context;

    protected OkHttpClient client;

    private HttpLoggingInterceptor logging = new HttpLoggingInterceptor(new HttpLoggingInterceptor.Logger() {
        @Override
        public void log(String message) {
            Logger.h("HTTP", message);
        }
    });

    private Features features = new Features.Builder().session(false).findExact(false).findWildcard(false).wildcardLimit(0).findZone(false).logout(false).build();

    /**
     * @param gateway  The gateway used for this provider
     * @param context  The current context
     * @param user     The username required for authentication
     * @param password The password used for authentication
     */
    public BaseParkingProvider(String gateway, Context context, String user, String password, String stadt) {
        this.gateway = fixGateway(gateway);
        SharedPreferences p = context.getSharedPreferences("gps", Context.MODE_PRIVATE);
        timeout = Integer.parseInt(p.getString("mpark_timeout", "20")) * 1000;
        this.context = context;
        this.user = user;
        this.password = password;
        this.stadt = stadt;
        initClient();
    }

    /**
     * @param gateway The gateway used for this provider
     * @param context The current context
     */
    public BaseParkingProvider(String gateway, Context context) {
        this.gateway = fixGateway(gateway);
        SharedPreferences p = context.getSharedPreferences("gps", Context.MODE_PRIVATE);
        timeout = Integer.parseInt(p.getString("mpark_timeout", "20")) * 1000;
        this.context = context;
        initClient();
    }

    public static BaseParkingProvider getInstance(String name, String gateway, Context context, String user, String password, String stadt) throws UnknownProviderException {
        switch (name) {
            case "AtosParkenProvider":
                return new AtosParkenProvider(gateway, context, user, password, stadt);
            case "EasyparkProvider":
                return new EasyparkProvider(gateway, context, user, password, stadt);
            case "PrestoParkingProvider":
                return new PrestoParkingProvider(gateway, context, user, password, stadt);

            case "BewohnerkarteSalzburgProvider":
                return new BewohnerkarteSalzburgProvider(gateway, context, user, password, stadt);
            case "SmarthubRestProvider":
                return new SmarthubRestProvider(gateway, context, user, password, stadt);
            case "ParksterProvider":
                return new ParksterProvider(gateway, context, user, password, stadt);
            case "MobilParkenProvider":
                return new MobilParkenProvider(gateway, context, user, password, stadt);
            case "ParknowProvider":
                return new ParknowProvider(gateway, context, user, password, stadt);
            case "V4uLeonProvider":
                return new V4uLeonProvider(gateway, context, user, password, stadt);
            case "TestParkingProvider":
                return new TestParkingProvider(gateway, context, user, password, stadt);
            case "DornbirnProvider":
                return new DornbirnProvider(gateway, context, user, password, stadt);
            default:
                    return null;

        }
    }

    private static String fixGateway(String gateway) {
        while (gateway.endsWith("/")) {
            gateway = gateway.substring(0, gateway.length() - 1);
        }
        return gateway;
    }

    private void initClient() {
        client = new OkHttpClient.Builder()
                .cache(null)
                .addInterceptor(new UserAgentInterceptor("Example Parkcheck App v1.17.8.a2dfcc23"))
                .addInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Chain chain) throws IOException {
                        Request req = chain.request().newBuilder().addHeader("Cache-Control", "no-cache").build();
                        return chain.proceed(req);
                    }
                })
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .build();

        SharedPreferences p = context.getSharedPreferences("gps", Context.MODE_PRIVATE);

        if (p.getBoolean("mpark_logging", false)) {
            logging.setLevel(HttpLoggingInterceptor.Level.BODY);
            client = client.newBuilder().addInterceptor(logging).build();
        }

        if (p.getBoolean("mpark_ignore_ssl_error", false)) {
            // Ignore SSL certificate errors
            try {
                final TrustManager[] trustAllCerts = new TrustManager[]{
                        new X509TrustManager() {
                            @Override
                            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                            }

                            @Override
                            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                            }

                            @Override
                            public X509Certificate[] getAcceptedIssuers() {
                                return new X509Certificate[0];
                            }
                        }
                };

                final SSLContext sslContext = SSLContext.getInstance("SSL");
                sslContext.init(null, trustAllCerts, new SecureRandom());
                final SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();

                client = client.newBuilder()
                        .sslSocketFactory(sslSocketFactory, (X509TrustManager) trustAllCerts[0])
                        .hostnameVerifier(new HostnameVerifier() {
                            @Override
                            public boolean verify(String hostname, SSLSession session) {
                                return true;
                            }
                        })
                        .build();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * @return The feature set which this provider supports
     */
    public Features getFeatures() {
        return features;
    }

    public Pair<Integer, String> login() throws ConnectionException, ProtocolException {
        return login(user, password);
    }

    /**
     * Attempts to login the given user at the gateway implemented by the provider
     * @param user The username
     * @param password The password
     * @return A pair where the first element is either {@link #STATE_BAD_LOGIN} or {@link #STATE_OK} and the second element is the error message
     * @throws ConnectionException In case of a connection error
     * @throws ProtocolException In case of a protocol error
     */
    public abstract Pair<Integer, String> login(String user, String password) throws ConnectionException, ProtocolException;

    /**
     * Attempts to find the exact pass for the given KFZ on the gateway implemented by the provider
     * @param request The request
     * @return A list of parking data for the searched request
     * @throws ConnectionException In case of a connection error
     * @throws ProtocolException In case of a protocol error
     * @throws InvalidSessionException In case of an invalid session
     * @throws InvalidInputException In case of an invalid kfz
     * @see #getFeatures() The provider must provide this feature
     */
    public abstract List<ParkEntry> checkKFZExact(ParkingRequest request) throws ProtocolException, InvalidSessionException, ConnectionException, InvalidInputException;

    /**
     * Attempts to find the passes for the given KFZ on the gateway implemented by the provider
     * @param request The request
     * @return A list of parking data for the searched request
     * @throws ConnectionException In case of a connection error
     * @throws ProtocolException In case of a protocol error
     * @throws InvalidSessionException In case of an invalid session
     * @throws InvalidInputException In case of an invalid kfz
     * @see #getFeatures() The provider must provide this feature
     */
    public abstract List<ParkEntry> checkKFZWildcard(ParkingRequest request) throws ProtocolException, InvalidSessionException, ConnectionException, InvalidInputException;

    /**
     * Attempts to find the passes for the current zone
     * @param request The request
     * @return A list of parking data for the searched request
     * @throws ConnectionException In case of a connection error
     * @throws ProtocolException In case of a protocol error
     * @throws InvalidSessionException In case of an invalid session
     * @see #getFeatures() The provider must provide this feature
     */
    public abstract List<ParkEntry> checkKFZZone(ParkingRequest request) throws ProtocolException, InvalidSessionException, ConnectionException, InvalidInputException;

    /**
     * Attempts to retrieve a human readable message from the parking entries
     * @param parkEntries The parking entries
     * @return The message
     * @see #getFeatures() The provider must provide this feature
     */
    public abstract String getDialogMessage(List<ParkEntry> parkEntries);

    /**
     * Returns the theme resource for valid/invalid findings
     * @param parkEntries The parking entries retrieved for a search
     * @param currentTheme The current theme ID
     * @param stringResID The string resource ID that contains the dialog message
     * @return The theme resource ID to override the default one or -1 if it should not be overriden
     * @see #getFeatures()
     */
    public int getThemeOverride(List<ParkEntry> parkEntries, int currentTheme, int stringResID) {
        if(currentTheme == R.style.HandypakenDialog_Valid)
            return -1;
        if(currentTheme == R.style.HandypakenDialog_Warning)
            return isAnyValid(parkEntries) ? R.style.HandypakenDialog_Valid : -1;
        return !isAnyValid(parkEntries) ? R.style.HandypakenDialog_Error : R.style.HandypakenDialog_Valid;
    }

    /**
     * @param entry The parking entry
     * @return A short message that summarizes the status of the parking entry
     */
    public String getStatus(ParkEntry entry) {
        // States 1 (valid), 2 (within tolerance) and 3 (Anrainer) count as parked legally
        return entry.getState() == 1 || entry.getState() == 2 || entry.getState() == 3 ? "J" : "N";
    }

    /**
     * Attempts to return the provider's gateway
     * @return The gateway
     */
    public String getGateway() {
        return this.gateway;
    }

    /**
     * Attempts to logout the user from the gateway
     * @return True if the operation was successful
     * @throws ProtocolException In case of a protocol error
     * @throws ConnectionException In case of a connection error
     * @see #getFeatures() The provider must provide this feature
     */
    public abstract boolean logout() throws ProtocolException, ConnectionException;

    public String getRequestTypeText() {
        return "Handyparken";
    }

    protected boolean isAnyValid(List<ParkEntry> entries) {
        for (ParkEntry entry : entries) {
            if (entry.getState() == 1 || entry.getState() == 3)
                return true;
        }

        return false;
    }

    protected String MD5(String s) {
        try {
            java.security.MessageDigest md = java.security.MessageDigest.getInstance("MD5");
            byte[] array = md.digest(s.getBytes());
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < array.length; ++i) {
                sb.append(Integer.toHexString((array[i] & 0xFF) | 0x100).substring(1, 3));
            }
            return sb.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
        }
        return null;
    }

    protected static class AuthorizationInterceptor implements Interceptor {
        private String username;
        private String password;

        public AuthorizationInterceptor(String username, String password) {
            this.username = username;
            this.password = password;
        }

        @Override
        public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();
            String credential = Credentials.basic(username, password);
            return chain.proceed(request.newBuilder().header("Authorization", credential).build());
        }
    }

    protected static class HeaderInterceptor implements Interceptor {
        private final HashMap<String, String> values = new HashMap<>();

        public HeaderInterceptor() {

        }

        public void add(String key, String value) {
            values.put(key, value);
        }

        public void clear() {
            values.clear();
        }

        @Override
        public Response intercept(Chain chain) throws IOException {
            Request.Builder builder = chain.request().newBuilder();
            for (Map.Entry<String, String> entry : values.entrySet()) {
                builder.header(entry.getKey(), entry.getValue());
            }
            return chain.proceed(builder.build());
        }
    }

    public static class Features {
        public boolean session;
        public boolean findExact;
        public boolean findWildcard;
        public int wildcardLimit;
        public boolean findZone;
        public boolean logout;

        private Features(Builder builder) {
            session = builder.session;
            findExact = builder.findExact;
            findWildcard = builder.findWildcard;
            wildcardLimit = builder.wildcardLimit;
            findZone = builder.findZone;
            logout = builder.logout;
        }

        public static final class Builder {
            private boolean session;
            private boolean findExact;
            private boolean findWildcard;
            private int wildcardLimit;
            private boolean findZone;
            private boolean logout;

            public Builder() {
            }

            public Builder session(boolean val) {
                session = val;
                return this;
            }

            public Builder findExact(boolean val) {
                findExact = val;
                return this;
            }

            public Builder findWildcard(boolean val) {
                findWildcard = val;
                return this;
            }

            public Builder wildcardLimit(int val) {
                wildcardLimit = val;
                return this;
            }

            public Builder findZone(boolean val) {
                findZone = val;
                return this;
            }

            public Builder logout(boolean val) {
                logout = val;
                return this;
            }

            public Features build() {
                return new Features(this);
            }
        }
    }

    public static class UnknownProviderException extends Exception {
        public UnknownProviderException() {
        }

        public UnknownProviderException(String message) {
            super(message);
        }

        public UnknownProviderException(String message, Throwable cause) {
            super(message, cause);
        }

        public UnknownProviderException(Throwable cause) {
            super(cause);
        }
    }

    public static class ProviderException extends Exception {
        private String providerName;
        private String gateway;

        public ProviderException(String providerName, String gateway) {
            super();
            this.providerName = providerName;
            this.gateway = gateway;
        }

        public ProviderException(String providerName, String gateway, String message) {
            super(message);
            this.providerName = providerName;
            this.gateway = gateway;
        }

        public ProviderException(String providerName, String gateway, String message, Throwable cause) {
            super(message, cause);
            this.providerName = providerName;
            this.gateway = gateway;
        }

        public ProviderException(String providerName, String gateway, Throwable cause) {
            super(cause);
            this.providerName = providerName;
            this.gateway = gateway;
        }

        public String getProviderName() {
            return providerName;
        }

        public String getGateway() {
            return gateway;
        }
    }

    public static class InvalidSessionException extends ProviderException {
        public InvalidSessionException(String providerName, String gateway, String message) {
            super(providerName, gateway, message);
        }

        public InvalidSessionException(String providerName, String gateway, String message, Throwable cause) {
            super(providerName, gateway, message, cause);
        }

        public InvalidSessionException(String providerName, String gateway, Throwable cause) {
            super(providerName, gateway, cause);
        }
    }

    public static class ProtocolException extends ProviderException {
        public ProtocolException(String providerName, String gateway, String message) {
            super(providerName, gateway, message);
        }

        public ProtocolException(String providerName, String gateway, String message, Throwable cause) {
            super(providerName, gateway, message, cause);
        }

        public ProtocolException(String providerName, String gateway, Throwable cause) {
            super(providerName, gateway, cause);
        }
    }

    public static class ConnectionException extends ProviderException {
        public ConnectionException(String providerName, String gateway, String message) {
            super(providerName, gateway, message);
        }

        public ConnectionException(String providerName, String gateway, String message, Throwable cause) {
            super(providerName, gateway, message, cause);
        }

        public ConnectionException(String providerName, String gateway, Throwable cause) {
            super(providerName, gateway, cause);
        }
    }

    public static class LoginException extends ProviderException {
        public LoginException(String providerName, String gateway, String message) {
            super(providerName, gateway, message);
        }
    }

    public static class InvalidInputException extends Exception {
        public InvalidInputException() {
        }

        public InvalidInputException(String message) {
            super(message);
        }

        public InvalidInputException(String message, Throwable cause) {
            super(message, cause);
        }

        public InvalidInputException(Throwable cause) {
            super(cause);
        }
    }
}
