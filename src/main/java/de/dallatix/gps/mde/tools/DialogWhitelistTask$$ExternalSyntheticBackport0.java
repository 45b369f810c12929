/*
 * An empty final class that declares no fields, constructors or methods.
 */
package de.dallatix.gps.mde.tools;

public final class DialogWhitelistTask$$ExternalSyntheticBackport0 {
}
