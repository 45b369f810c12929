/*
 * Chooses a Printer implementation for a Bluetooth address or device name. selectPrinter() reads a
 * stored printer type from preferences; when that type is auto or unknown, it derives a key from
 * the given string with selectByName(). selectByProduct() turns a key into an instance, and
 * getProductName() turns the same key into the label shown by the discovery dialog. All three
 * methods rely on one shared set of lowercase keys, so those keys must stay consistent across
 * them.
 */
package com.dallatix.btprint.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.dallatix.btprint.printer.Apex;
import com.dallatix.btprint.printer.CpclPrinter;
import com.dallatix.btprint.printer.Dummy;
import com.dallatix.btprint.printer.Extech;
import com.dallatix.btprint.printer.Printer;
import com.dallatix.btprint.printer.ZebraZQ110;
import com.dallatix.btprint.printer.ZebraZQ510;

public class PrinterSelector {

	/**
	 * Returns a Dummy for two fixed strings. Otherwise, a stored type other than auto wins if
	 * selectByProduct() recognises it, and if not, the given string is matched against the name
	 * rules. Returns null when neither path yields a printer.
	 */
	public static Printer selectPrinter(Context context, String address) {
	    // dummy printer for the placeholder addresses
		if("Dummy".equals(address) || "00:00:00:00:00:00".equals(address)) {
			return new Dummy();
		}
		SharedPreferences settings = context.getSharedPreferences("gps", Context.MODE_PRIVATE);
		String printerSelector = settings.getString("printer_type", "auto");
		// An unrecognised stored type yields null here, which falls through to name-based
		// selection below.
		Printer printer = !"auto".equals(printerSelector) ? selectByProduct(printerSelector): null;

		if(("auto".equals(printerSelector) || printer == null)) {
	    	// The address is passed in as a device name, so only rules that match the address text
	    	// can fire; a null key makes selectByProduct() return null.
	    	printer = selectByProduct(PrinterSelector.selectByName(address));
	    }
	    Log.v("PrinterSelector", "Select " + printer + " for type " + printerSelector);
		return printer;
	}

    /**
     * Checks the rules in order and returns the first match, so a name matching several rules,
     * such as one containing both EXTECH and RP2, gets the earlier key. The contains checks search
     * the whole name, while the startsWith checks test only the prefix. Null or unmatched names
     * return null.
     */
    public static String selectByName(String deviceName) {
    	Log.v("PrinterSelector", "Select printer for " + deviceName);
		if(deviceName != null && deviceName.contains("EXTECH")) {
			return "extech";
		} else if(deviceName != null && (deviceName.contains("APEX") || deviceName.contains("D-O PRINTER"))) {
			return "apex";
        } else if(deviceName != null && (deviceName.startsWith("XXRA") || deviceName.startsWith("XXRB"))) {
			Log.v("PrinterSelector", "Using ZebraZQ510 for " + deviceName);
			return "zebrazq510";
		} else if(deviceName !=  null && (deviceName.startsWith("XXZN") || deviceName.startsWith("ZQ110"))) {
			Log.v("PrinterSelector", "Using ZebraZQ110 for " + deviceName);
			return "zebrazq110";
		} else if(deviceName != null && (deviceName.startsWith("ZQ210") || deviceName.startsWith("XXZS") || deviceName.startsWith("XXZT"))) {
			Log.v("PrinterSelector", "Using CpclPrinter for " + deviceName);
			return "zebrazq210";
		} else if(deviceName != null && (deviceName.startsWith("ZQ310") || deviceName.startsWith("XXZE") || deviceName.startsWith("XXZG"))) {
			Log.v("PrinterSelector", "Using CpclPrinter for " + deviceName);
			return "zebrazq310";
		} else if(deviceName != null && (deviceName.startsWith("iMZ220") || deviceName.startsWith("XXXX"))) {
			Log.v("PrinterSelector", "Using CpclPrinter for " + deviceName);
			return "zebraimz220";
		} else if(deviceName != null && deviceName.contains("RP2")) {
			Log.v("PrinterSelector", "Using CpclPrinter for " + deviceName);
			return "honeywellrp2";
		}
		return null;
    }

    /**
     * Matches case-insensitively and passes the lowercased key on to CpclPrinter. Several keys
     * share one constructor call, and unknown or null keys give null.
     */
    public static Printer selectByProduct(String product) {
		Printer printer = null;
		if(product != null) {
			switch (product.toLowerCase()) {
			case "apex":
				printer = new Apex();
				break;
			case "zebrazq510":
			case "zebrazq511":
				printer = new ZebraZQ510();
				break;
			case "zebrazq110":
				printer = new ZebraZQ110();
				break;
			case "zebraimz220":
				printer = new CpclPrinter(product.toLowerCase(), 376, 10, 512);
				break;
			case "zebrazq210":
			case "zebrazq310":
				printer = new CpclPrinter(product.toLowerCase(), 376, 10, 512);
				break;
			case "honeywellrp2":
				// Uses the three-argument constructor, unlike the other CpclPrinter keys.
				printer = new CpclPrinter(product.toLowerCase(), 376, 6);
				break;
			case "extech":
				printer = new Extech();
				break;
			}
		}
		return printer;
	}

	/**
	 * Unlike selectByProduct(), there is no null check here, so key must be non-null; the dialog
	 * only calls this with a non-null key. Unknown keys return null.
	 */
	public static String getProductName(String key) {

		switch (key.toLowerCase()) {
			case "apex": return "Apex 2";
			case "zebrazq510": return "Zebra ZQ510/ZQ511";
			case "zebrazq110": return "Zebra ZQ110";
			case "zebrazq210": return "Zebra ZQ210";
			case "zebrazq310": return "Zebra ZQ310";
			case "zebraimz220": return "Zebra iMZ220";
			case "honeywellrp2": return "Honeywell RP2B";
			case "extech": return "Extech 2";
		}
		return null;
	}


    /**
     * A checked exception whose constructors pass their arguments straight to Exception.
     */
    @SuppressWarnings("serial")
	public static class UnsupportedPrinterException extends Exception {

		public UnsupportedPrinterException(String msg) {
        	// Attaches a new empty Throwable as the cause, so getCause() is not null for
        	// exceptions built this way.
        	super(msg, new Throwable());
    	}

		public UnsupportedPrinterException() {
			super();
		}

		public UnsupportedPrinterException(String message, Throwable cause) {
			super(message, cause);
		}

		public UnsupportedPrinterException(Throwable cause) {
			super(cause);
		}
    }
}
