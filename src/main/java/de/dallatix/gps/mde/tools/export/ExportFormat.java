package de.dallatix.gps.mde.tools.export;

import de.dallatix.gps.mde.db.BaseDataResolver;
import de.dallatix.gps.mde.db.Mandat;

/**
 * One CSV record per mandat. The writer uses ';' without quotes, so cleanOutput keeps every field on
 * one line and free of separators.
 */
public abstract class ExportFormat {

    public abstract String[] export(Mandat mandat, BaseDataResolver resolver);

    protected String[] cleanOutput(String[] values) {
        String[] out = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            out[i] = values[i] == null ? "" : values[i].replaceAll("\r\n|\r|\n", " ").replace(';', ',');
        }
        return out;
    }
}
