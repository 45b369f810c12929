/*
 * Holds one recorded case as a mutable bean and converts it to and from rows of the local
 * database. fromCursor builds an instance from a Cursor row, and getContentValues produces the
 * matching column map for writing it back. Both use a BaseDataResolver to translate between the
 * stored lookup IDs (streets, countries, vehicle types, makes, colours) and their display texts.
 * The class also supplies derived values for display and printing, such as formatted plate numbers
 * and the print-time check, and passes exporting to an ExportFormat.
 */
package de.dallatix.gps.mde.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.location.Location;
import android.text.TextUtils;

import de.dallatix.gps.mde.tools.Tools;
import de.dallatix.gps.mde.tools.export.ExportFormat;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.UUID;

import org.acra.ACRA;

public class Mandat {
    /**
     * The three timestamps must be non-null before getContentValues is called, because it calls
     * toString() on erstellt and brzBis; fromCursor always sets them, using the epoch when the
     * column is null.
     */
    private Timestamp brzBis, erstellt, datumVon;
    /**
     * status starts as the empty string so a new instance never has a null status before setStatus
     * is called.
     */
    private String kennzeichen, polizeilicherBezirk, laenderkennzeichen, strasse, hausnummer, info, info2, info3, info4, status = "",
            lueckentext, autofarbe, autotyp, automarke, kennzeichenart, widmung, strassenArt, parkzeit, parkzeitEnde;
    /**
     * Defaults to the empty string; fromCursor overwrites it with whatever the column holds, which
     * may be null.
     */
    private String copiedFrom = "";
    private String eOrt = "";


    // Handyparken
    private Timestamp handyparkenDate;
    private int handyparkenStatus;
    private String handyparkenMessage, handyparkenAktion;
    private boolean mobileParkCheck;

    // Personendaten
    private String vorname, nachname, dob, phone, ausweisart, ausweisnummer, ausweisausteller, firma, firmenbuchnummer, firmenkontakt;
    /**
     * Address parts are kept as key/value pairs and stored in one column as JSON through
     * Tools.contentValuesToJson and Tools.jsonToContentValues.
     */
    private ContentValues wohnadresse;

    // GPS
    private double lat, lng;
    private float accuracy;

    private String GUID, zeuge;
    /**
     * Stays null until set, so a new instance writes a null belegnummer column.
     */
    private String belegnummer = null;
    /**
     * These two temporary values are neither read by fromCursor nor written by getContentValues,
     * so they last only as long as this instance.
     */
    private String tempKennzeichen, tempUhrzeit;
    /**
     * Starts as NEW (-1) for an instance that has not been loaded from the database; fromCursor
     * replaces it with the row's _id.
     */
    private long _id;
    /**
     * -1 marks an instance with no transaction ID; it is persisted as is in the trans_id column.
     */
    private long transId = -1;
    /**
     * type starts at -1, which matches none of the TYPE_ constants, so getTypeName returns "N/A"
     * until setType is called.
     */
    private int type = -1, dienstnummer, rayonID, strassenID, laenderkennzeichenID, tatbestandVSTVID, autofarbeID, autotypID, automarkeID,
            ersatzTage;
    private boolean gegenueber, lockKfzArt;
    private String gegenueberText;
    /**
     * Only stored in memory for callers to inspect; it is not part of the persisted columns.
     */
    private Exception syncError;
    /**
     * 15 * 60 gives 900; the value is neither loaded nor saved with the row.
     */
    private int waitTime = 15 * 60;
    /**
     * The constant name and its value differ: the stored status text is "INFO", and STATUS_REMAP
     * translates it to "BEL".
     */
    public static final String STATUS_BEL = "INFO";
    public static final String STATUS_ORG = "ORG";
    public static final String STATUS_ANZ = "ANZ";
    public static final String STATUS_KPZ = "KPZ";
    public static final String STATUS_MCG = "MCG";
    public static final String STATUS_ORGBEZ = "ORGBEZ";
    public static final String STATUS_ERM = "ERM";
    public static final String STATUS_VOR = "VOR";
    public static final String STATUS_PC = "PC";
    public static final String STATUS_PRAEV = "PRAEV";
    public static final String STATUS_STORNO = "VORSTORNO";
    public static final String STATUS_PZ = "PZ";
    public static final String STATUS_LV = "LV";
    public static final int NEW = -1;

    public static final int TYPE_RUHENDER_VERKEHR = 0;
    public static final int TYPE_KURZPARZONE = 1;
    public static final int TYPE_ORDNUNGSWACHE = 2;

    /**
     * Public and mutable; the static block below puts exactly one entry in it, so any other status
     * has no mapping.
     */
    public static HashMap<String, String> STATUS_REMAP = new HashMap<>();

    static {
        STATUS_REMAP.put(STATUS_BEL, "BEL");
    }

    /**
     * Status groups used as membership lists; STATUS_ORG and STATUS_ANZ appear in all three
     * arrays, while STATUS_LV is in MANDAT_TYPES and PRINT_TYPES but not in ORDNUNGSWACHE_TYPES.
     */
    public static final String[] MANDAT_TYPES = {STATUS_ANZ, STATUS_ORG, STATUS_LV};
    public static final String[] ORDNUNGSWACHE_TYPES = {STATUS_ORG, STATUS_ANZ, STATUS_BEL, STATUS_ERM, STATUS_PRAEV, STATUS_ORGBEZ};
    public static final String[] PRINT_TYPES = {STATUS_ORG, STATUS_ANZ, STATUS_LV, STATUS_KPZ, STATUS_PZ, STATUS_MCG, STATUS_ORGBEZ};

    /**
     * A fresh instance gets a new random GUID and an empty address map, so getWohnadresse(key)
     * works before any address is set; fromCursor keeps this constructor and then overwrites both
     * with the stored values.
     */
    public Mandat() {
        // Neues Mandat
        this._id = NEW;
        this.wohnadresse = new ContentValues();
        this.GUID = UUID.randomUUID().toString();
    }

    /**
     * Liefert ein Mandat aus der Lokalen Datenbank
     */
    public static Mandat fromCursor(Cursor c, BaseDataResolver res) {
        // Fields are filled one by one; if any step throws, the remaining setters are skipped and
        // the partly filled object is still returned, with the exception reported silently through
        // ACRA.
        Mandat m = new Mandat();
        try {
            m.setID(c.getLong(c.getColumnIndex("_id")));
            m.setTransId(c.getLong(c.getColumnIndex("trans_id")));
            m.setType(c.getInt(c.getColumnIndex("type")));
            // Flags are stored as integers; any value above zero counts as true, matching how
            // setCopied and setExported store 1 or 0.
            m.setCopied(c.getInt(c.getColumnIndex("copied")) > 0);
            m.setEOrt(c.getString(c.getColumnIndex("eort")));
            m.setExported(c.getInt(c.getColumnIndex("exported")) > 0);
            m.setCopiedFrom(c.getString(c.getColumnIndex("copiedFrom")));
            m.setDienstnummer(c.getInt(c.getColumnIndex("dienstnummer")));
            m.setBelegnummer(c.getString(c.getColumnIndex("belegnummer")));
            m.setRayonID(c.getInt(c.getColumnIndex("rayon")));

            m.setStatus(c.getString(c.getColumnIndex("status")));
            m.setInfo(c.getString(c.getColumnIndex("info")));
            m.setInfo2(c.getString(c.getColumnIndex("info2")));
            m.setInfo3(c.getString(c.getColumnIndex("info3")));
            m.setInfo4(c.getString(c.getColumnIndex("info4")));

            m.setParkzeit(c.getString(c.getColumnIndex("parkzeit")));
            m.setParkzeitEnde(c.getString(c.getColumnIndex("parkzeit_ende")));
            m.setWidmung(c.getString(c.getColumnIndex("widmung")));

            m.setStrassenArt(c.getString(c.getColumnIndex("strassenart")));
            // The ID must be set before the next line because the resolver lookup reads it through
            // getStrassenID.
            m.setStrassenID(c.getInt(c.getColumnIndex("strasseID")));
            m.setStrasse(res.getData("Strassen", m.getStrassenID(), "col_0"));

            // The stored text is used only when the lookup returns exactly the empty string, for
            // example when the ID no longer exists in the Strassen table; unlike the vehicle
            // fields below, a null result does not trigger this fallback.
            if (m.getStrasse().equals("")) {
                m.setStrasse(c.getString(c.getColumnIndex("strasse")));
            }

            m.setHausnummer(c.getString(c.getColumnIndex("hausnummer")));
            // Only the value 1 counts as true here, unlike the copied and exported flags, which
            // accept any positive value.
            m.setGegenueber(c.getInt(c.getColumnIndex("gegenueber")) == 1);
            m.setGegenueberText(c.getString(c.getColumnIndex("gegenueber_text")));

            m.setLaenderkennzeichenID(c.getInt(c.getColumnIndex("laenderkennzeichenID")));
            // Countries are looked up by column col_1, while streets, vehicle types, makes and
            // colours use col_0; getContentValues uses the same columns for the reverse lookup.
            m.setLaenderkennzeichen(res.getData("Laender", m.getLaenderkennzeichenID(), "col_1"));

            if (m.getLaenderkennzeichen().equals("")) {
                m.setLaenderkennzeichen(c.getString(c.getColumnIndex("laenderkennzeichen")));
            }

            m.setPolizeilicherBezirk(c.getString(c.getColumnIndex("polizeilicherbezirk")));
            m.setKennzeichen(c.getString(c.getColumnIndex("kennzeichen")));
            m.setKennzeichenart(c.getString(c.getColumnIndex("kennzeichenart")));

            m.setTatbestandVSTVID(c.getInt(c.getColumnIndex("tatbestandVSTV")));
            m.setErsatzTage(c.getInt(c.getColumnIndex("ersatztage")));
            m.setLueckentext(c.getString(c.getColumnIndex("lueckentext")));

            m.setAutotypID(c.getInt(c.getColumnIndex("autotypID")));
            m.setAutotyp(res.getData("KFZArten", m.getAutotypID(), "col_0"));

            // TextUtils.isEmpty treats both null and "" as missing, so the stored autotyp text
            // replaces any empty lookup result.
            if (TextUtils.isEmpty(m.getAutotyp())) {
                m.setAutotyp(c.getString(c.getColumnIndex("autotyp")));
            }

            m.setAutomarkeID(c.getInt(c.getColumnIndex("automarkeID")));
            m.setAutomarke(res.getData("Fabrikate", m.getAutomarkeID(), "col_0"));

            if (TextUtils.isEmpty(m.getAutomarke())) {
                m.setAutomarke(c.getString(c.getColumnIndex("automarke")));
            }

            m.setAutofarbeID(c.getInt(c.getColumnIndex("autofarbeID")));
            m.setAutofarbe(res.getData("Farben", m.getAutofarbeID(), "col_0"));

            if (TextUtils.isEmpty(m.getAutofarbe())) {
                m.setAutofarbe(c.getString(c.getColumnIndex("autofarbe")));
            }

            String date = c.getString(c.getColumnIndex("erstellt"));
            // A null date column is replaced by the string form of the epoch, which
            // Timestamp.valueOf parses back, so erstellt is never left null.
            if (date == null) {
                date = new Timestamp(0).toString();
            }

            // Timestamp.valueOf expects the form yyyy-mm-dd hh:mm:ss[.f...]; a column in any other
            // format throws and ends reading in the catch block.
            m.setErstellt(Timestamp.valueOf(date));

            date = c.getString(c.getColumnIndex("datumVon"));
            if (date == null) {
                date = new Timestamp(0).toString();
            }

            m.setDatumVon(Timestamp.valueOf(date));

            // With a null brzbis the epoch is used, so canPrintMandat then returns true for any
            // current date after 1970.
            date = c.getString(c.getColumnIndex("brzbis"));
            if (date == null) {
                date = new Timestamp(0).toString();
            }

            m.setBrzBis(Timestamp.valueOf(date));

            // Replaces the random GUID created by the constructor with the one stored for this
            // row.
            m.setGUID(c.getString(c.getColumnIndex("guid")));

            m.setVorname(c.getString(c.getColumnIndex("vorname")));
            m.setNachname(c.getString(c.getColumnIndex("nachname")));
            m.setDob(c.getString(c.getColumnIndex("dob")));
            // The address column holds JSON produced by getContentValues and is turned back into
            // key/value pairs here.
            m.setWohnadresse(Tools.jsonToContentValues(c.getString(c.getColumnIndex("wohnadresse"))));
            m.setPhone(c.getString(c.getColumnIndex("phone")));
            m.setAusweisart(c.getString(c.getColumnIndex("ausweisart")));
            m.setAusweisnummer(c.getString(c.getColumnIndex("ausweisnummer")));
            m.setAusweisausteller(c.getString(c.getColumnIndex("ausweisausteller")));
            m.setFirma(c.getString(c.getColumnIndex("firma")));
            m.setFirmenbuchnummer(c.getString(c.getColumnIndex("firmenbuchnummer")));
            m.setFirmenkontakt(c.getString(c.getColumnIndex("firmenkontakt")));

            m.setZeuge(c.getString(c.getColumnIndex("zeuge")));

            m.setLat(c.getDouble(c.getColumnIndex("lat")));
            m.setLng(c.getDouble(c.getColumnIndex("lng")));
            m.setAccuracy(c.getFloat(c.getColumnIndex("accuracy")));

            m.setMobileParkCheck(c.getInt(c.getColumnIndex("has_mobilepark_check")) == 1);

            // Same epoch fallback as the other dates, so handyparkenDate is never null after
            // loading.
            date = c.getString(c.getColumnIndex("handyparken_date"));
            if (date == null) {
                date = new Timestamp(0).toString();
            }
            m.setHandyparkenDate(Timestamp.valueOf(date));
            m.setHandyparkenStatus(c.getInt(c.getColumnIndex("handyparken_status")));
            m.setHandyparkenMessage(c.getString(c.getColumnIndex("handyparken_message")));
            m.setHandyparkenAktion(c.getString(c.getColumnIndex("handyparken_aktion")));
            m.setParkscheine(c.getString(c.getColumnIndex("parkscheine")));

        } catch (Exception e) {
            e.printStackTrace();
            ACRA.getErrorReporter().handleSilentException(e);
        }

        return m;
    }

    /**
     * Builds the column map written to the local table; text fields are stored together with IDs
     * looked up again by text, so fromCursor can rebuild the text even when the resolver later
     * returns nothing for an ID.
     */
    public ContentValues getContentValues(BaseDataResolver res) {
        ContentValues cv = new ContentValues();

        cv.put("guid", this.getGUID());
        // Column names here must match those read in fromCursor, otherwise a saved value is lost
        // on reload.
        cv.put("trans_id", this.getTransId());
        cv.put("type", this.getType());
        cv.put("status", this.getStatus());
        // ContentValues receives a Boolean here; fromCursor reads the column back as an integer
        // and tests it with > 0.
        cv.put("copied", this.isCopied());
        cv.put("exported", this.isExported());
        cv.put("copiedFrom", this.getCopiedFrom());
        cv.put("eort", this.getEOrt());

        cv.put("dienstnummer", this.getDienstnummer());
        cv.put("belegnummer", this.getBelegnummer());
        cv.put("rayon", this.getRayonID());

        cv.put("info", this.getInfo());
        cv.put("info2", this.getInfo2());
        cv.put("info3", this.getInfo3());
        cv.put("info4", this.getInfo4());

        cv.put("parkzeit", this.getParkzeit());
        cv.put("parkzeit_ende", this.getParkzeitEnde());
        cv.put("widmung", this.getWidmung());

        // Throws a NullPointerException if erstellt or brzBis is null, so a new instance needs
        // both timestamps set before saving.
        cv.put("erstellt", this.getErstellt().toString());
        cv.put("datumVon", this.getErstellt().toString());
        cv.put("brzbis", this.getBrzBis().toString());

        // The ID is found by matching the colour text against column col_0 of the Farben table;
        // the text itself is stored next to it as a fallback.
        cv.put("autofarbeID", res.getIntID("Farben", new String[][]{new String[]{"col_0", this.getAutofarbe()}}));
        cv.put("autofarbe", this.getAutofarbe());

        cv.put("automarkeID", res.getIntID("Fabrikate", new String[][]{new String[]{"col_0", this.getAutomarke()}}));
        cv.put("automarke", this.getAutomarke());

        cv.put("autotypID", res.getIntID("KFZArten", new String[][]{new String[]{"col_0", this.getAutotyp()}}));
        cv.put("autotyp", this.getAutotyp());

        cv.put("kennzeichenart", this.getKennzeichenart());

        // Countries are matched on col_1, the same column fromCursor reads the text from.
        cv.put("laenderkennzeichenID", res.getIntID("Laender", new String[][]{new String[]{"col_1", this.getLaenderkennzeichen()}}));
        cv.put("laenderkennzeichen", this.getLaenderkennzeichen());

        cv.put("polizeilicherbezirk", this.getPolizeilicherBezirk());
        cv.put("kennzeichen", this.getKennzeichen());

        cv.put("strassenart", this.getStrassenArt());
        // The street ID is found from the current street text, so changing the text with
        // setStrasse also changes the saved strasseID.
        cv.put("strasseID", res.getIntID("Strassen", new String[][]{new String[]{"col_0", this.getStrasse()}}));
        cv.put("strasse", this.getStrasse());
        cv.put("hausnummer", this.getHausnummer());
        cv.put("gegenueber", this.isGegenueber());
        cv.put("gegenueber_text", this.getGegenueberText());

        cv.put("tatbestandVSTV", this.getTatbestandVSTVID());
        cv.put("ersatztage", this.getErsatzTage());

        cv.put("lueckentext", this.getLueckentext());

        cv.put("autotypID", res.getIntID("KFZArten", new String[][]{new String[]{"col_0", this.getAutotyp()}}));
        cv.put("automarkeID", res.getIntID("Fabrikate", new String[][]{new String[]{"col_0", this.getAutomarke()}}));
        cv.put("autofarbeID", res.getIntID("Farben", new String[][]{new String[]{"col_0", this.getAutofarbe()}}));

        cv.put("vorname", this.getVorname());
        cv.put("nachname", this.getNachname());
        cv.put("dob", this.getDob());
        // The address map is saved as one JSON string, the form fromCursor expects when it
        // rebuilds it.
        cv.put("wohnadresse", Tools.contentValuesToJson(this.getWohnadresse()));
        cv.put("phone", this.getPhone());
        cv.put("ausweisart", this.getAusweisart());
        cv.put("ausweisnummer", this.getAusweisnummer());
        cv.put("ausweisausteller", this.getAusweisausteller());
        cv.put("firma", this.getFirma());
        cv.put("firmenbuchnummer", this.getFirmenbuchnummer());
        cv.put("firmenkontakt", this.getFirmenkontakt());

        cv.put("zeuge", this.getZeuge());

        cv.put("lat", this.getLat());
        cv.put("lng", this.getLng());
        cv.put("accuracy", this.getAccuracy());
        cv.put("has_mobilepark_check", this.hasMobileParkCheck());
        Timestamp date = this.getHandyparkenDate();
        // A missing Handyparken date is written as the epoch, the same value fromCursor uses for a
        // null column.
        if (date == null) {
            date = new Timestamp(0);
        }

        cv.put("handyparken_date", date.toString());
        cv.put("handyparken_status", this.getHandyparkenStatus());
        cv.put("handyparken_message", this.getHandyparkenMessage());
        cv.put("handyparken_aktion", this.getHandyparkenAktion());
        cv.put("parkscheine", this.getParkscheine());

        return cv;
    }

    /**
     * Formatting is left to the given ExportFormat, which receives this instance and the resolver
     * and returns the lines it produces.
     */
    public String[] export(BaseDataResolver res, ExportFormat format) {
        return format.export(this, res);
    }

    /**
     * Both public overloads read from the TatBestaende table; this one uses the given resolver,
     * the one below the shared BaseDataResolver instance.
     */
    public HashMap<String, String> getTatbestandData(BaseDataResolver res) {
        return this.getTatbestandData("TatBestaende", res);
    }

    public HashMap<String, String> getTatbestandData() {
        return this.getTatbestandData("TatBestaende", BaseDataResolver.getInstance());
    }

    /**
     * Returns the whole resolver row for the current tatbestandVSTVID as a column-to-value map;
     * the ID must be set first or the row for ID 0 is requested.
     */
    private HashMap<String, String> getTatbestandData(String tableName, BaseDataResolver dr) {
        HashMap<String, String> tatbestandData = dr.getRow(tableName, this.getTatbestandVSTVID());
        return tatbestandData;
    }

    public String getAutofarbe() {
        return this.autofarbe;
    }

    public int getAutofarbeID() {
        return this.autofarbeID;
    }

    public String getAutomarke() {
        return this.automarke;
    }

    public int getAutomarkeID() {
        return this.automarkeID;
    }


    public String getAutotyp() {
        return this.autotyp;
    }

    public int getAutotypID() {
        return this.autotypID;
    }

    public String getBelegnummer() {
        return this.belegnummer;
    }

    public Timestamp getBrzBis() {
        return this.brzBis;
    }

    /**
     * Returns the stored Timestamp typed as Date, since Timestamp extends Date.
     */
    public Date getDatumVon() {
        return this.datumVon;
    }

    public int getDienstnummer() {
        return this.dienstnummer;
    }

    public Timestamp getErstellt() {
        return this.erstellt;
    }

    public long getID() {
        return this._id;
    }

    public String getGUID() {
        return this.GUID;
    }

    public void setGUID(String guid) {
        this.GUID = guid;
    }

    public String getHausnummer() {
        return this.hausnummer;
    }

    public String getInfo() {
        return this.info;
    }

    public String getInfo2() {
        return this.info2;
    }

    public void setInfo2(String s) {
        this.info2 = s;
    }

    public String getKennzeichen() {
        return this.kennzeichen;
    }

    /**
     * Plain concatenation without separators, for example bezirk "W" and kennzeichen "12345A" give
     * "W12345A"; a null part appears as the text "null".
     */
    public String getFullKennzeichen() {
        return (this.polizeilicherBezirk + this.kennzeichen);
    }

    /**
     * Prefixes the country code, for example "A" + "W" + "12345A" gives "AW12345A".
     */
    public String getKennzeichenWithCountry() {
        return laenderkennzeichen + polizeilicherBezirk + kennzeichen;
    }

    /**
     * Builds a readable plate with a space after the country code; the bezirk "*" means no
     * district part, so "A" with kennzeichen "12345A" gives "A 12345A", while bezirk "W" gives "A
     * W-12345A".
     */
    public String getKennzeichenFull() {
        String land = getLaenderkennzeichen() + " ";
        String res;

        // TextUtils.equals also accepts null, so a null bezirk does not throw here and takes the
        // else branch.
        if (TextUtils.equals(getPolizeilicherBezirk(), "*")) {
            res = land + getKennzeichen();
        } else {
            res = land + getPolizeilicherBezirk() + "-" + getKennzeichen();
        }

        return res;
    }

    public String getKennzeichenart() {
        return kennzeichenart;
    }

    public String getLaenderkennzeichen() {
        return this.laenderkennzeichen;
    }

    public int getLaenderkennzeichenID() {
        return this.laenderkennzeichenID;
    }

    public String getLueckentext() {
        return this.lueckentext;
    }

    public String getPolizeilicherBezirk() {
        return this.polizeilicherBezirk;
    }

    public int getRayonID() {
        return this.rayonID;
    }

    public String getStatus() {
        return this.status;
    }

    public String getStrasse() {
        return this.strasse;
    }

    public String getStrassenArt() {
        return strassenArt;
    }

    public int getStrassenID() {
        return this.strassenID;
    }

    public int getTatbestandVSTVID() {
        return this.tatbestandVSTVID;
    }

    public String getTempKennzeichen() {
        return this.tempKennzeichen;
    }

    public String getTempUhrzeit() {
        return this.tempUhrzeit;
    }

    /**
     * Both flags are held as int 1 or 0 and turned into booleans here; this is the form
     * getContentValues stores.
     */
    public boolean isCopied() {
        return copied > 0;
    }

    public boolean isExported() {
        return exported > 0;
    }

    public boolean isGegenueber() {
        return gegenueber;
    }

    public String getGegenueberText() {
        return gegenueberText;
    }

    public void setGegenueberText(String gegenueberText) {
        this.gegenueberText = gegenueberText;
    }

    public void setAutofarbe(String farbe) {
        this.autofarbe = farbe;
    }

    public void setAutofarbeID(int id) {
        this.autofarbeID = id;
    }

    public void setAutomarke(String marke) {
        this.automarke = marke;
    }

    public void setAutomarkeID(int id) {
        this.automarkeID = id;
    }

    public void setAutotyp(String autotyp) {
        this.autotyp = autotyp;
    }

    public void setAutotypID(int id) {
        this.autotypID = id;
    }

    public void setBelegnummer(String belegNr) {
        this.belegnummer = belegNr;
    }

    public void setBrzBis(Timestamp brzBis) {
        this.brzBis = brzBis;
    }

    /**
     * Stores the flag as 1 or 0 in the int field declared below.
     */
    public void setCopied(boolean copied) {
        this.copied = copied ? 1 : 0;
    }

    private int copied;

    public void setExported(boolean exported) {
        this.exported = exported ? 1 : 0;
    }

    private int exported;

    public void setDatumVon(Timestamp datumVon) {
        this.datumVon = datumVon;
    }

    public void setDienstnummer(int dienstnummer) {
        this.dienstnummer = dienstnummer;
    }

    public void setErstellt(Timestamp erstellt) {
        this.erstellt = erstellt;
    }

    public void setID(long id) {
        this._id = id;
    }

    public void setGegenueber(boolean gegenueber) {
        this.gegenueber = gegenueber;
    }

    public void setHausnummer(String hausnummer) {
        this.hausnummer = hausnummer;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public void setKennzeichen(String kennzeichen) {
        this.kennzeichen = kennzeichen;
    }

    public void setKennzeichenart(String kennzeichenart) {
        this.kennzeichenart = kennzeichenart;
    }

    public void setLaenderkennzeichen(String landkennzeichen) {
        this.laenderkennzeichen = landkennzeichen;
    }

    public void setLaenderkennzeichenID(int landID) {
        this.laenderkennzeichenID = landID;
    }

    public void setLueckentext(String lueckentext) {
        this.lueckentext = lueckentext;
    }

    public void setPolizeilicherBezirk(String polizeilicherBezirk) {
        this.polizeilicherBezirk = polizeilicherBezirk;
    }

    public void setRayonID(int rayon) {
        this.rayonID = rayon;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setStrasse(String strasse) {
        this.strasse = strasse;
    }

    public void setStrassenArt(String strassenArt) {
        this.strassenArt = strassenArt;
    }

    public void setStrassenID(int id) {
        this.strassenID = id;
    }

    public void setTatbestandVSTVID(int id) {
        this.tatbestandVSTVID = id;
    }

    public void setTempKennzeichen(String kennzeichen) {
        this.tempKennzeichen = kennzeichen;
    }

    public void setTempUhrzeit(String uhrzeit) {
        this.tempUhrzeit = uhrzeit;
    }

    /**
     * Compares the stored brzBis against the current device time.
     */
    public boolean canPrintMandat() {
        return this.canPrintMandat(Calendar.getInstance().getTime());
    }

    /**
     * Returns true only when current is strictly later than brzBis; an equal time gives false, and
     * brzBis must not be null.
     */
    public boolean canPrintMandat(Date current) {
        return current.after(brzBis);
    }

    public int getType() {
        return type;
    }

    /**
     * Maps the TYPE_ constants to short labels: 0 to "STVO", 1 to "KPZ", 2 to "OW"; any other
     * value, including the initial -1, gives "N/A".
     */
    public String getTypeName() {
        String result;
        switch (type) {
            case TYPE_RUHENDER_VERKEHR:
                result = "STVO";
                break;
            case TYPE_KURZPARZONE:
                result = "KPZ";
                break;
            case TYPE_ORDNUNGSWACHE:
                result = "OW";
                break;
            default:
                result = "N/A";
        }

        return result;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getWaitTime() {
        return waitTime;
    }

    public void setWaitTime(int waitTime) {
        this.waitTime = waitTime;
    }

    public String getCopiedFrom() {
        return copiedFrom;
    }

    public void setCopiedFrom(String copiedFrom) {
        this.copiedFrom = copiedFrom;
    }

    /**
     * Left-aligns s in a field of n characters, for example "ab" with n = 5 gives "ab   "; longer
     * strings are returned unshortened.
     */
    public static String padRight(String s, int n) {
        return String.format("%1$-" + n + "s", s);
    }

    /**
     * Right-aligns s in a field of n characters, for example "ab" with n = 5 gives "   ab".
     */
    public static String padLeft(String s, int n) {
        return String.format("%1$" + n + "s", s);
    }

    public String getVorname() {
        return vorname;
    }

    public void setVorname(String vorname) {
        this.vorname = vorname;
    }

    public String getNachname() {
        return nachname;
    }

    public void setNachname(String nachname) {
        this.nachname = nachname;
    }

    public String getDob() {
        return dob;
    }

    public void setDob(String dob) {
        this.dob = dob;
    }

    public ContentValues getWohnadresse() {
        return wohnadresse;
    }

    /**
     * Returns "" when the key is absent, so callers can concatenate address parts without checking
     * for each key.
     */
    public String getWohnadresse(String key) {
        if (!this.wohnadresse.containsKey(key)) {
            return "";
        }

        return this.wohnadresse.getAsString(key);
    }

    public void setWohnadresse(ContentValues wohnadresse) {
        this.wohnadresse = wohnadresse;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getAusweisart() {
        return ausweisart;
    }

    public void setAusweisart(String ausweisart) {
        this.ausweisart = ausweisart;
    }

    public String getAusweisnummer() {
        return ausweisnummer;
    }

    public void setAusweisnummer(String ausweisnummer) {
        this.ausweisnummer = ausweisnummer;
    }

    public String getAusweisausteller() {
        return ausweisausteller;
    }

    public void setAusweisausteller(String ausweisausteller) {
        this.ausweisausteller = ausweisausteller;
    }

    public String getFirma() {
        return firma;
    }

    public void setFirma(String firma) {
        this.firma = firma;
    }

    public String getFirmenbuchnummer() {
        return firmenbuchnummer;
    }

    public void setFirmenbuchnummer(String firmenbuchnummer) {
        this.firmenbuchnummer = firmenbuchnummer;
    }

    public String getFirmenkontakt() {
        return firmenkontakt;
    }

    public void setFirmenkontakt(String firmenkontakt) {
        this.firmenkontakt = firmenkontakt;
    }

    public String getZeuge() {
        return zeuge;
    }

    /**
     * With stripId the text after the first "|" is returned, for example "12|Name" gives "Name"
     * and "7|A|B" gives "A|B"; without a "|" it gives "", and with stripId false or a null value
     * the raw value is returned.
     */
    public String getZeuge(boolean stripId) {
        if (stripId && zeuge != null && zeuge.contains("|")) {
            return zeuge.substring(zeuge.indexOf("|") + 1);
        }

        if (stripId && zeuge != null && !zeuge.contains("|")) {
            return "";
        }

        return zeuge;
    }

    public void setZeuge(String zeuge) {
        this.zeuge = zeuge;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLng() {
        return lng;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    public float getAccuracy() {
        return accuracy;
    }

    public void setAccuracy(float accuracy) {
        this.accuracy = accuracy;
    }

    /**
     * *******************************************************************************************
     * Debugging
     * ******************************************************************************************
     */

    @Override
    public String toString() {
        // Prints the raw exported int (1 or 0) rather than the boolean from isExported.
        return "Mandat [ID=" + _id + ", GUID=" + this.getGUID() + ", Typ=" + this.getTypeName() + ", Exported = " + exported + ", BN=" + belegnummer
                + ", Status=" + this.getStatus() + ", TatBestaendeID=" + this.getTatbestandVSTVID()
                + ", TransId=" + this.getTransId() + "]";
    }

    /**
     * Copies the position and its accuracy from an Android Location; loc must not be null.
     */
    public void setLocation(Location loc) {
        this.setLat(loc.getLatitude());
        this.setLng(loc.getLongitude());
        this.setAccuracy(loc.getAccuracy());
    }

    public String getInfo3() {
        return info3;
    }

    public void setInfo3(String info3) {
        this.info3 = info3;
    }

    public String getInfo4() {
        return info4;
    }

    public void setInfo4(String info4) {
        this.info4 = info4;
    }

    public String getParkzeit() {
        return parkzeit;
    }

    public void setParkzeit(String parkzeit) {
        this.parkzeit = parkzeit;
    }

    public String getParkzeitEnde() {
        return parkzeitEnde;
    }

    public void setParkzeitEnde(String parkzeitEnde) {
        this.parkzeitEnde = parkzeitEnde;
    }

    public int getErsatzTage() {
        return ersatzTage;
    }

    public void setErsatzTage(int ersatzTage) {
        this.ersatzTage = ersatzTage;
    }

    /**
     * Loaded from has_mobilepark_check, where only the value 1 counts as true.
     */
    public boolean hasMobileParkCheck() {
        return mobileParkCheck;
    }

    public void setMobileParkCheck(boolean mobileParkCheck) {
        this.mobileParkCheck = mobileParkCheck;
    }

    public String getWidmung() {
        return widmung;
    }

    public void setWidmung(String widmung) {
        this.widmung = widmung;
    }

    public long getTransId() {
        return transId;
    }

    public void setTransId(long transId) {
        this.transId = transId;
    }

    public Timestamp getHandyparkenDate() {
        return handyparkenDate;
    }

    public void setHandyparkenDate(Timestamp handyparkenDate) {
        this.handyparkenDate = handyparkenDate;
    }

    public int getHandyparkenStatus() {
        return handyparkenStatus;
    }

    public void setHandyparkenStatus(int handyparkenStatus) {
        this.handyparkenStatus = handyparkenStatus;
    }

    public String getHandyparkenMessage() {
        return handyparkenMessage;
    }

    public void setHandyparkenMessage(String handyparkenMessage) {
        this.handyparkenMessage = handyparkenMessage;
    }

    public String getHandyparkenAktion() {
        return handyparkenAktion;
    }

    public void setHandyparkenAktion(String handyparkenAktion) {
        this.handyparkenAktion = handyparkenAktion;
    }

    /**
     * Held as one string and persisted as is in the parkscheine column.
     */
    private String parkscheine;

    public String getParkscheine() {
        return parkscheine;
    }

    public void setParkscheine(String parkscheine) {
        this.parkscheine = parkscheine;
    }

    public void setSyncError(Exception syncError) {
        this.syncError = syncError;
    }

    public Exception getSyncError() {
        return this.syncError;
    }

    public String getEOrt() {
        return eOrt;
    }

    /**
     * Returns this so the call can be chained with other calls on the same instance.
     */
    public Mandat setEOrt(String eOrt) {
        this.eOrt = eOrt;
        return this;
    }
}
