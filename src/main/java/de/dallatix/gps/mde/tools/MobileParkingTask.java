/*
 * Queries one or more mobile-parking providers in the background for tickets that match a licence
 * plate, and turns the outcome into an integer state and a display message. doInBackground logs in
 * to every provider through a ProviderCollection and runs the search chosen by the request's
 * behavior once per zone. It collects the entries into list, logs out and returns a state code,
 * which getResultMessage maps to German text for the UI. ProviderCollection builds its providers
 * from the "gps" preferences, which handyparken.xml can replace. It passes each call to every
 * provider in order and tags the results so they can be split by provider later.
 */
package de.dallatix.gps.mde.tools;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import de.dallatix.gps.mde.R;
import de.dallatix.gps.mde.db.BaseDataResolver;
import de.dallatix.gps.mde.mpark.BaseParkingProvider;
import de.dallatix.gps.mde.mpark.ParkEntry;
import de.dallatix.gps.mde.mpark.ParkingRequest;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MobileParkingTask extends AsyncTask<ParkingRequest, String, Integer> {

    protected Context context;
    /**
     * Set from the first request in doInBackground; getKennzeichen and getResultMessage state 3
     * read it, so they work only after the task has started.
     */
    protected ParkingRequest paramater;
    /**
     * Filled across all zones; ProviderCollection.isAnyValid() with no argument reads this list of
     * the enclosing task.
     */
    protected List<ParkEntry> list = new ArrayList<>();
    /**
     * HTML detail built from the caught exception, which getResultMessage appends after two <br>
     * breaks.
     */
    protected String errorMessage = null;
    /**
     * True when more than one zone is searched, or when the request sets ignoreZone.
     */
    protected boolean isMultiZone = false;
    private ProviderCollection mProvider;

    public MobileParkingTask(Context context) {
        this.context = context;
    }

    /**
     * Built lazily on first use; for an unknown provider type the exception is only printed and
     * null is returned, which doInBackground reports as state 7.
     */
    public ProviderCollection getProvider() {
        if(mProvider == null) {
            try {
                mProvider = new ProviderCollection(context);
            } catch(BaseParkingProvider.UnknownProviderException e) {
                e.printStackTrace();
            }
        }
        return mProvider;
    }

    public String getKennzeichen() {
        return Tools.formatKennzeichen(paramater.region, paramater.lp);
    }

    /**
     * States 1, 2, 3, 5, 6 and 7 each get their own text; any other value keeps the generic text.
     */
    protected String getResultMessage(int state) {

        String msg = "Unbekannter Fehler";
        switch(state) {
            case -1:
                break; // Ok
            case 1:
                msg = "Fehlerhafter Login bei Mobileparkabfrage";
                break;
            case 2:
                msg = "Fehlerhafte Session bei Mobileparkabfrage";
                break;
            case 3:
                msg = getProvider().getRequestTypeText() + " f\u00fcr " + getKennzeichen() + ": kein g\u00fcltiges Ticket gefunden";
                break;
            case 4:
                break;
            case 5:
                msg = "Verbindung zu Server nicht verf\u00fcgbar";
                break;
            case 6:
                msg = "Ung\u00fcltige Eingabe";
                break;
            case 7:
                msg = "Ung\u00fcltige Handyparken Einstellungen";
                break;
        }

        return msg + (errorMessage == null ? "" : "<br><br>" + errorMessage);
    }

    @Override
    protected Integer doInBackground(ParkingRequest... params) {

        paramater = params[0];
        boolean loggedIn = false;

        try {

            ProviderCollection provider = getProvider();
            int status = -1;

            // Checked before any network call, so no login has happened and the finally block has
            // nothing to undo.
            if(provider == null || !provider.isConfigurationValid()) {
                return 7;
            }

            publishProgress("Verbinde...");

            try {
                provider.login();
                // Tells the finally block that a logout is owed if anything below throws.
                loggedIn = true;
            } catch(BaseParkingProvider.LoginException e) {
                Logger.e("MobileParking", "LoginException: " + e.getMessage(), e);

                errorMessage = "-----<br>" +
                        "Provider: " + e.getProviderName() + "<br><br>" +
                        "Error: " + e.getMessage() + "<br><br>" +
                        "Gateway: " + e.getGateway() +
                        "]";
                // loggedIn is still false here, so no logout follows a failed login.
                return 1;
            }

            // A comma-separated zone runs one search per part, e.g. "12,14" gives two searches; a
            // zone without a comma runs once.
            String[] zones = paramater.zone.contains(",") ? paramater.zone.split(",") : new String[] {paramater.zone};

            isMultiZone = zones.length > 1;
            if(!isMultiZone && paramater.ignoreZone) isMultiZone = true;

            /* Ticket search: */
            for(String zone : zones) {

                publishProgress("Suche...");

                try {
                    // The shared request is overwritten with each single zone, so after the loop
                    // it holds the last part and not the original list.
                    paramater.zone = zone;

                    List<ParkEntry> ticket;
                    switch(paramater.behavior) {
                        // An unknown behavior is only written to the parking log and adds no
                        // entries.
                        default:
                            Logger.h("MobileParkingTask", "doInBackground: unknown behavior \"" + paramater.behavior + "\"");
                            ticket = null;
                            break;
                        case EXACT:
                            ticket = provider.checkKFZExact(paramater);
                            break;
                        case WILDCARD:
                            ticket = provider.checkKFZWildcard(paramater);
                            break;
                        case ZONE:
                            ticket = provider.checkKFZZone(paramater);
                            break;
                    }

                    // Results from all zones accumulate, and entries repeated across zones are
                    // kept.
                    if(ticket != null) list.addAll(ticket);

                } catch(BaseParkingProvider.InvalidSessionException e) {
                    Logger.e("MobileParking", "InvalidSessionException: " + e.getMessage(), e);

                    errorMessage = "-----<br>" +
                            "Provider: " + e.getProviderName() + "<br><br>" +
                            "Error: " + e.getMessage() + "<br><br>" +
                            "Gateway: " + e.getGateway() +
                            "]";

                    // Later zones are not searched, and the finally block still logs out.
                    return 2;
                }
            }

            // Cleared before logging out so the finally block does not log out a second time; if
            // this logout throws, the catches below turn the exception into state 5 or 4.
            loggedIn = false;
            getProvider().logout();

            // An empty result is state 3 even when every provider answered normally; with no
            // providers configured the searches return nothing, so the state is also 3.
            if(list.size() == 0) {
                status = 3;
            }

            publishProgress("Erstelle Liste...");

            Logger.i("MobileParking", "Request completed with state " + status);
            return status;
        } catch(BaseParkingProvider.ConnectionException e) {
            Logger.e("MobileParking", "ConnectionException: " + e.getMessage(), e);
            // Appends the cause's class name, e.g. " (SocketTimeoutException)", to tell apart
            // errors whose messages look alike.
            String errorMsg = e.getMessage();
            if(e.getCause() != null) {
                errorMsg += " (" + e.getCause().getClass().getSimpleName() + ")";
            }
            errorMessage = "-----<br>" +
                    "Provider: " + e.getProviderName() + "<br><br>" +
                    "Error: " + errorMsg + "<br><br>" +
                    "Gateway: " + e.getGateway() +
                    "]";

            return 5;
        } catch(BaseParkingProvider.ProtocolException e) {
            Logger.e("MobileParking", "ProtocolException: " + e.getMessage(), e);

            errorMessage = "-----<br>" +
                    "Provider: " + e.getProviderName() + "<br><br>" +
                    "Error: " + e.getMessage() + "<br><br>" +
                    "Gateway: " + e.getGateway() +
                    "]";

            return 4;
        } catch(BaseParkingProvider.InvalidInputException e) {
            Logger.e("MobileParking", "InvalidInputException: " + e.getMessage(), e);
            // Input errors carry only the plain message, without provider and gateway.
            errorMessage = e.getMessage();
            return 6;
        } finally {
            // Runs after each return above; a failing logout here is logged and swallowed, so the
            // state already chosen is kept.
            if(loggedIn) {
                try {
                    getProvider().logout();
                } catch(Exception e) {
                    Logger.e("MobileParking", "Logout failed: " + e.getMessage(), e);
                }
            }
        }
    }

    /**
     * Inner class, so isAnyValid() can read the enclosing task's list.
     */
    public class ProviderCollection {
        /**
         * Generic parking provider collection <br />
         * Supports multiple providers, configured by settings or by handyparken.xml
         */
        ArrayList<BaseParkingProvider> providers = new ArrayList<>();

        public ProviderCollection(Context context) throws BaseParkingProvider.UnknownProviderException {
            /*
             * handyparken.xml support
             *
             * if external_storage/handyparken.xml exists and contains an entry for the configured rayon,
             * it replaces the settings of the first provider
             * rayon is resolved using the Rayone table based on the number entered in the settings
             */

            SharedPreferences p = context.getSharedPreferences("gps", Context.MODE_PRIVATE);
            // Values for the first provider: the provider name falls back to the resource default
            // and the other keys fall back to null.
            ContentValues s = new ContentValues();
            s.put("mpark_provider", p.getString("mpark_provider", context.getString(R.string.mpark_provider)));
            s.put("mpark_gateway", p.getString("mpark_gateway", null));
            s.put("mpark_username", p.getString("mpark_username", null));
            s.put("mpark_password", p.getString("mpark_password", null));
            s.put("mpark_stadt", p.getString("mpark_stadt", null));

            File hpf = new File(Environment.getExternalStorageDirectory(), "handyparken.xml");
            if(hpf.exists()) {
                // When no Rayone row matches, the raw setting value stays the lookup key.
                String rayon = Tools.getSetting("rayon", "");
                String[] rayons = BaseDataResolver.getInstance().getData("Rayone", "col_0", new String[][] {{"_id", rayon}});
                if(rayons != null && rayons.length > 0) rayon = rayons[0];
                Log.i("HandyparkenOverwrite", "handyparken.xml found. Looking for " + rayon);
                ContentValues v = Tools.getHandyparkenOverwrite(hpf, rayon);
                if(v != null) {
                    Log.i("HandyparkenOverwrite", "overwrite " + withoutPassword(v));
                    // Replaces the whole value set rather than merging, so keys missing from the
                    // XML become absent.
                    s = v;
                }
            }
            Log.i("HandyparkenOverwrite", "use " + withoutPassword(s));

            // The first provider is added only with a non-empty gateway, so provider 2, 3 or 4 may
            // end up at index 1.
            if(!TextUtils.isEmpty(s.getAsString("mpark_gateway")))
                providers.add(BaseParkingProvider.getInstance(s.getAsString("mpark_provider"), s.getAsString("mpark_gateway"), context, s.getAsString("mpark_username"), s.getAsString("mpark_password"), s.getAsString("mpark_stadt")));

            // Providers 2 to 4 are added on their active flag alone, even without a gateway.
            if(p.getBoolean("mpark_2_active", false))
                providers.add(BaseParkingProvider.getInstance(p.getString("mpark_provider_2", context.getString(R.string.mpark_provider)), p.getString("mpark_gateway_2", null), context, p.getString("mpark_username_2", null), p.getString("mpark_password_2", null), p.getString("mpark_stadt_2", null)));

            if(p.getBoolean("mpark_3_active", false))
                providers.add(BaseParkingProvider.getInstance(p.getString("mpark_provider_3", context.getString(R.string.mpark_provider)), p.getString("mpark_gateway_3", null), context, p.getString("mpark_username_3", null), p.getString("mpark_password_3", null), p.getString("mpark_stadt_3", null)));

            if(p.getBoolean("mpark_4_active", false))
                providers.add(BaseParkingProvider.getInstance(p.getString("mpark_provider_4", context.getString(R.string.mpark_provider)), p.getString("mpark_gateway_4", null), context, p.getString("mpark_username_4", null), p.getString("mpark_password_4", null), p.getString("mpark_stadt_4", null)));
        }

        /**
         * Copy of the settings without the password, for logging
         */
        private ContentValues withoutPassword(ContentValues values) {
            // The values passed in keep their password, since they are still used to build
            // providers.
            ContentValues copy = new ContentValues(values);
            copy.remove("mpark_password");
            return copy;
        }

        /**
         * checks if all providers are initialized
         *
         * @return true if initialized
         */
        public boolean isConfigurationValid() {
            // Any null entry makes the configuration invalid; an empty list counts as valid.
            for(BaseParkingProvider provider : providers) {
                if(provider == null) return false;
            }
            return true;
        }

        public int size() {
            return providers.size();
        }

        public int login() throws BaseParkingProvider.ConnectionException, BaseParkingProvider.ProtocolException, BaseParkingProvider.LoginException {
            for(BaseParkingProvider provider : providers) {
                // Logins run in list order; the first result other than -1 stops the loop with a
                // LoginException that names that provider's class and gateway.
                Pair<Integer, String> result = provider.login();
                if(result.first != -1) {
                    throw new BaseParkingProvider.LoginException(provider.getClass().getSimpleName(), provider.getGateway(), result.second);
                }
            }
            return -1;
        }

        public List<ParkEntry> checkKFZExact(ParkingRequest request) throws BaseParkingProvider.ConnectionException, BaseParkingProvider.ProtocolException, BaseParkingProvider.InvalidSessionException, BaseParkingProvider.InvalidInputException {
            List<ParkEntry> res = new ArrayList<>();
            int index = 1;
            // index counts every provider, including those that return null, so a tag such as "2#"
            // plus the class name stays tied to the list position. getProviderSublist and
            // getThemeOverride rebuild the same tag and must match this format. An exception from
            // any provider aborts the whole call and drops results already gathered.
            for(BaseParkingProvider provider : providers) {
                List<ParkEntry> sub = provider.checkKFZExact(request);
                if(sub != null) {
                    for(ParkEntry entry : sub) {
                        entry.setProvider(index + "#" + provider.getClass().getSimpleName());
                        entry.setProviderImpl(provider);
                    }
                    res.addAll(sub);
                }
                index++;
            }
            return res;
        }

        public List<ParkEntry> checkKFZWildcard(ParkingRequest request) throws BaseParkingProvider.ConnectionException, BaseParkingProvider.ProtocolException, BaseParkingProvider.InvalidSessionException, BaseParkingProvider.InvalidInputException {
            List<ParkEntry> res = new ArrayList<>();
            int index = 1;
            // Same tagging and abort rule as checkKFZExact.
            for(BaseParkingProvider provider : providers) {
                List<ParkEntry> sub = provider.checkKFZWildcard(request);
                if(sub != null) {
                    for(ParkEntry entry : sub) {
                        entry.setProvider(index + "#" + provider.getClass().getSimpleName());
                        entry.setProviderImpl(provider);
                    }
                    res.addAll(sub);
                }
                index++;
            }
            return res;
        }

        public List<ParkEntry> checkKFZZone(ParkingRequest request) throws BaseParkingProvider.ConnectionException, BaseParkingProvider.ProtocolException, BaseParkingProvider.InvalidSessionException, BaseParkingProvider.InvalidInputException {
            List<ParkEntry> res = new ArrayList<>();
            int index = 1;
            // Same tagging and abort rule as checkKFZExact.
            for(BaseParkingProvider provider : providers) {
                List<ParkEntry> sub = provider.checkKFZZone(request);
                if(sub != null) {
                    for(ParkEntry entry : sub) {
                        entry.setProvider(index + "#" + provider.getClass().getSimpleName());
                        entry.setProviderImpl(provider);
                    }
                    res.addAll(sub);
                }
                index++;
            }
            return res;
        }

        public void logout() throws BaseParkingProvider.ConnectionException, BaseParkingProvider.ProtocolException {
            for(BaseParkingProvider provider : providers) {
                provider.logout();
            }
        }

        private List<ParkEntry> getProviderSublist(List<ParkEntry> list, String name) {
            List<ParkEntry> res = new ArrayList<>();
            for(ParkEntry e : list) {
                // Exact match on the tag set by the checkKFZ methods; entries with another tag or
                // none are skipped.
                if(TextUtils.equals(name, e.getProvider())) res.add(e);
            }
            return res;
        }

        public String getDialogMessage(List<ParkEntry> list) {
            StringBuilder sb = new StringBuilder();
            // A single provider's message is used as it is, without a heading.
            if(providers.size() == 1) {
                sb.append(providers.get(0).getDialogMessage(list));
            } else {
                // Defaults to true; then providers with an empty message still get a "no valid
                // ticket" block, and when false they are left out.
                boolean s = Tools.getSetting("mpark_show_empty_results", true);
                int index = 1;
                int showcount = 0;
                for(BaseParkingProvider provider : providers) {
                    String add = provider.getDialogMessage(getProviderSublist(list, index + "#" + provider.getClass().getSimpleName()));
                    if(s && TextUtils.isEmpty(add)) {
                        sb.append("Abfrage #").append(index).append(" - ").append(provider.getRequestTypeText()).append("\nKein g\u00fcltiges Ticket gefunden").append("\n\n");
                    } else if(!TextUtils.isEmpty(add)) {
                        sb.append("Abfrage #").append(index).append(" - ").append(provider.getRequestTypeText()).append("\n");
                        sb.append(add).append("\n\n");
                        showcount++;
                    }
                    index++;
                }
                // E.g. with two providers, where only the second found tickets and empty results
                // are hidden, the single block's "Abfrage #2 - ..." heading is cut up to its first
                // newline.
                if(showcount == 1 && !s) { // Remove provider prefix when there is only one.
                    sb = new StringBuilder(sb.substring(sb.indexOf("\n") + 1));
                }
            }
            // Trims, ends with a blank line and turns each newline into an HTML break, e.g.
            // "a\n\nb" becomes "a<br /><br />b<br /><br />".
            return (sb.toString().trim() + "\n\n").replaceAll("\n", "<br />");
        }

        public BaseParkingProvider.Features getFeatures() {
            // Only the first provider's features count; the result is null when no provider is
            // configured.
            if(providers.size() > 0)
                return providers.get(0).getFeatures();
            return null;
        }

        /**
         * Check if any ticket is currently valid
         *
         * @return true if any valid ticket exists
         */
        public boolean isAnyValid() {
            return isAnyValid(list);
        }

        /**
         * Check if any ticket is currently valid
         *
         * @param list List of ParkEntries to check
         * @return true if any valid ticket exists
         */
        public boolean isAnyValid(List<ParkEntry> list) {
            for(ParkEntry entry : list) {
                // Entries in state 1 or 3 count as valid; an empty list gives false.
                if(entry.getState() == 1 || entry.getState() == 3) {
                    return true;
                }
            }
            return false;
        }

        public String getRequestTypeText() {
            // The HashSet drops repeated texts, so two providers of the same type show it once;
            // the join order is not fixed.
            Set<String> types = new HashSet<>();
            for(BaseParkingProvider provider : providers) {
                types.add(provider.getRequestTypeText());
            }
            return TextUtils.join("/", types);
        }

        public int getThemeOverride(List<ParkEntry> list, int defaultTheme) {
            int index = 1;
            int theme = -1;
            for(BaseParkingProvider provider : providers) {
                // Each provider sees its own entries and the theme chosen so far, starting at -1.
                // A later provider's value other than -1 replaces an earlier one. If no provider
                // overrides, -1 is returned, not defaultTheme.
                int t = provider.getThemeOverride(getProviderSublist(list, index + "#" + provider.getClass().getSimpleName()), theme, defaultTheme);
                if(t != -1) theme = t;
                index++;
            }
            return theme;
        }

    }

}
