/*
 * Binds the views of an inflated layout to fields of a VormerkEditFragment and clears them again.
 * The constructor looks up each view by its resource id inside the given source view and writes
 * it, cast to its widget type, directly into the target's fields. unbind later nulls the same
 * fields and drops the target reference. Required lookups fail when a view is missing, while
 * optional ones leave the field null, so the fragment must null-check those fields before use. A
 * binding can be unbound only once.
 */
package de.dallatix.gps.mde.ui;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TableRow;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import de.dallatix.gps.mde.R;
import de.dallatix.gps.mde.widget.FilterableAutocomplete;
import de.dallatix.gps.mde.widget.TimeEditText;

/**
 * Implementing Unbinder lets the fragment keep this object and release its view references when
 * its view is torn down.
 */
public class VormerkEditFragment_ViewBinding implements Unbinder {
  /**
   * Set by the constructor and nulled by unbind; a null value marks the binding as already
   * cleared.
   */
  private VormerkEditFragment target;

  /**
   * Must be called after the layout is inflated, with source being the root that contains every id
   * looked up below.
   */
  public VormerkEditFragment_ViewBinding(VormerkEditFragment target, View source) {
    this.target = target;

    // findRequiredViewAsType throws when the id is absent or the view has another type; the quoted
    // field name only appears in that error message.
    target.textStrasseArtLabel = Utils.findRequiredViewAsType(source, R.id.textStrasseArtLabel, "field 'textStrasseArtLabel'", TextView.class);
    target.editStrasse = Utils.findRequiredViewAsType(source, R.id.editStrasse, "field 'editStrasse'", FilterableAutocomplete.class);
    // Optional lookups return null instead of throwing when the id is not in the layout, so
    // layouts without these widgets still bind. A view of the wrong type still fails.
    target.editLPRegion = Utils.findOptionalViewAsType(source, R.id.editLPRegion, "field 'editLPRegion'", FilterableAutocomplete.class);
    target.editLPCountry = Utils.findOptionalViewAsType(source, R.id.editLPCountry, "field 'editLPCountry'", FilterableAutocomplete.class);
    target.checkBoxGegenueber = Utils.findRequiredViewAsType(source, R.id.checkBoxGegenueber, "field 'checkBoxGegenueber'", CheckBox.class);
    target.editGegenueber = Utils.findOptionalViewAsType(source, R.id.editGegenueber, "field 'editGegenueber'", FilterableAutocomplete.class);
    target.spinnerStrasseArt = Utils.findRequiredViewAsType(source, R.id.spinnerStrasseArt, "field 'spinnerStrasseArt'", Spinner.class);
    target.switchKennzeichenart = Utils.findOptionalViewAsType(source, R.id.switchKennzeichenart, "field 'switchKennzeichenart'", Switch.class);
    // TimeEditText and FilterableAutocomplete are project widgets. The layout must declare these
    // classes, or one of their subclasses, under these ids, or the typed lookup throws.
    target.editParkzeit = Utils.findOptionalViewAsType(source, R.id.editParkzeit, "field 'editParkzeit'", TimeEditText.class);
    target.editParkzeitEnde = Utils.findOptionalViewAsType(source, R.id.editParkzeitEnde, "field 'editParkzeitEnde'", TimeEditText.class);
    target.editStrasseNr = Utils.findRequiredViewAsType(source, R.id.editStrasseNr, "field 'editStrasseNr'", EditText.class);
    target.editCaseType = Utils.findRequiredViewAsType(source, R.id.editCaseType, "field 'editCaseType'", EditText.class);
    target.editCaseDetail = Utils.findRequiredViewAsType(source, R.id.editCaseDetail, "field 'editCaseDetail'", EditText.class);
    target.editCaseDetailText = Utils.findRequiredViewAsType(source, R.id.editCaseDetailText, "field 'editCaseDetailText'", EditText.class);
    target.editLP = Utils.findOptionalViewAsType(source, R.id.editLP, "field 'editLP'", EditText.class);
    target.editZone = Utils.findOptionalViewAsType(source, R.id.editZone, "field 'editZone'", EditText.class);
    target.tableRowErsatzTage = Utils.findOptionalViewAsType(source, R.id.tableRowErsatzTage, "field 'tableRowErsatzTage'", TableRow.class);
    target.editErsatzTage = Utils.findOptionalViewAsType(source, R.id.editErsatzTage, "field 'editErsatzTage'", EditText.class);
    target.tableRowParkscheine = Utils.findOptionalViewAsType(source, R.id.tableRowParkscheine, "field 'tableRowParkscheine'", TableRow.class);
    target.buttonParkscheine = Utils.findOptionalViewAsType(source, R.id.buttonParkscheine, "field 'buttonParkscheine'", Button.class);
    target.spinnerAussteller = Utils.findOptionalViewAsType(source, R.id.spinnerAussteller, "field 'spinnerAussteller'", Spinner.class);
    target.editWohnadresse = Utils.findOptionalViewAsType(source, R.id.editWohnadresse, "field 'editWohnadresse'", EditText.class);
    target.editDOB = Utils.findOptionalViewAsType(source, R.id.editDOB, "field 'editDOB'", EditText.class);
    target.editNachname = Utils.findOptionalViewAsType(source, R.id.editNachname, "field 'editNachname'", EditText.class);
    target.editVorname = Utils.findOptionalViewAsType(source, R.id.editVorname, "field 'editVorname'", EditText.class);
    target.editPhone = Utils.findOptionalViewAsType(source, R.id.editPhone, "field 'editPhone'", EditText.class);
    target.editFirma = Utils.findOptionalViewAsType(source, R.id.editFirma, "field 'editFirma'", EditText.class);
    target.editFirmenbuchnummer = Utils.findOptionalViewAsType(source, R.id.editFirmenbuchnummer, "field 'editFirmenbuchnummer'", EditText.class);
    target.editFirmenkontakt = Utils.findOptionalViewAsType(source, R.id.editFirmenkontakt, "field 'editFirmenkontakt'", EditText.class);
    target.editAusweisNummer = Utils.findOptionalViewAsType(source, R.id.editAusweisNummer, "field 'editAusweisNummer'", EditText.class);
    target.editAusweisArt = Utils.findOptionalViewAsType(source, R.id.editAusweisArt, "field 'editAusweisArt'", FilterableAutocomplete.class);
    target.editAusweisAusteller = Utils.findOptionalViewAsType(source, R.id.editAusweisAusteller, "field 'editAusweisAusteller'", FilterableAutocomplete.class);
    target.buttonHandypark = Utils.findOptionalViewAsType(source, R.id.buttonHandypark, "field 'buttonHandypark'", ImageButton.class);
    target.buttonOcr = Utils.findOptionalViewAsType(source, R.id.buttonOcr, "field 'buttonOcr'", ImageButton.class);
    target.buttonQrCode = Utils.findOptionalViewAsType(source, R.id.buttonQrCode, "field 'buttonQrCode'", ImageButton.class);
  }

  @Override
  public void unbind() {
    // Copied to a local so the field can be cleared before the fragment's fields are reset.
    VormerkEditFragment target = this.target;
    // A second call to unbind throws instead of silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Every field assigned in the constructor is reset here so the fragment stops holding views
    // after its hierarchy is gone. A field added to the constructor needs a matching null
    // assignment in this list.
    target.textStrasseArtLabel = null;
    target.editStrasse = null;
    target.editLPRegion = null;
    target.editLPCountry = null;
    target.checkBoxGegenueber = null;
    target.editGegenueber = null;
    target.spinnerStrasseArt = null;
    target.switchKennzeichenart = null;
    target.editParkzeit = null;
    target.editParkzeitEnde = null;
    target.editStrasseNr = null;
    target.editCaseType = null;
    target.editCaseDetail = null;
    target.editCaseDetailText = null;
    target.editLP = null;
    target.editZone = null;
    target.tableRowErsatzTage = null;
    target.editErsatzTage = null;
    target.tableRowParkscheine = null;
    target.buttonParkscheine = null;
    target.spinnerAussteller = null;
    target.editWohnadresse = null;
    target.editDOB = null;
    target.editNachname = null;
    target.editVorname = null;
    target.editPhone = null;
    target.editFirma = null;
    target.editFirmenbuchnummer = null;
    target.editFirmenkontakt = null;
    target.editAusweisNummer = null;
    target.editAusweisArt = null;
    target.editAusweisAusteller = null;
    target.buttonHandypark = null;
    target.buttonOcr = null;
    target.buttonQrCode = null;
  }
}
