/*
 * Formats an ACRA crash report as plain text and passes it to Logger.e, so the report lands in
 * logcat and, once Logger.init has run, also in the current log file.
 */
package de.dallatix.gps.mde.tools;

import android.content.Context;

import org.acra.ReportField;
import org.acra.collector.CrashReportData;
import org.acra.sender.ReportSender;
import org.acra.sender.ReportSenderException;

/**
 * Writes ACRA reports to the application log.
 *
 */
public class LocalReportStorage implements ReportSender {
    /**
     * Fields printed after the isSilent line, each under its own "--- NAME ---" header, in this
     * order.
     */
    private final org.acra.ReportField[] reportKeys = new ReportField[] {
            ReportField.REPORT_ID,
            ReportField.APP_VERSION_CODE,
            ReportField.APP_VERSION_NAME,

            ReportField.STACK_TRACE,

            ReportField.TOTAL_MEM_SIZE,
            ReportField.AVAILABLE_MEM_SIZE,
    };

    @Override
    public void send(Context context, CrashReportData report) throws ReportSenderException {
        StringBuilder errorReport = new StringBuilder();

        // isSilent is true only when the property is exactly the text "true", so a missing value
        // gives false; field values are joined by string concatenation, so a null value shows as
        // the text null.
        errorReport.append("isSilent: " + "true".equals(report.getProperty(ReportField.IS_SILENT)) + "\n");
        for(org.acra.ReportField key : reportKeys) {
            errorReport.append("--- " + key.name() + " ---\n");
            errorReport.append(report.getProperty(key) + "\n");
        }

        Logger.e("CrashReport", errorReport.toString());
    }
}
