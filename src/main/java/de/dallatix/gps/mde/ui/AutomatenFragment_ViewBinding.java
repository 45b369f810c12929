/*
 * Connects an AutomatenFragment to its inflated layout. The constructor looks up the required
 * views, stores them in the fragment's fields and attaches click listeners that call submit,
 * resetUI and startQrScan. Each clickable view is also kept in a field of its own so unbind can
 * remove its listener and clear the references.
 */
package de.dallatix.gps.mde.ui;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import de.dallatix.gps.mde.R;

public class AutomatenFragment_ViewBinding implements Unbinder {
  private AutomatenFragment target;

  private View view2131296338;

  private View view2131296336;

  private View view2131296346;

  /**
   * findRequiredView and findRequiredViewAsType throw if an id is missing from source or has the
   * wrong type; the description string names the field in that error.
   */
  public AutomatenFragment_ViewBinding(final AutomatenFragment target, View source) {
    this.target = target;

    View view;
    target.editInput = Utils.findRequiredViewAsType(source, R.id.editInput, "field 'editInput'", EditText.class);
    view = Utils.findRequiredView(source, R.id.buttonSave, "field 'buttonSave' and method 'submit'");
    target.buttonSave = Utils.castView(view, R.id.buttonSave, "field 'buttonSave'", Button.class);
    view2131296338 = view;
    // DebouncingOnClickListener ignores clicks that follow too quickly, so a fast double tap on
    // Save runs submit once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.submit(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.buttonReset, "field 'buttonReset' and method 'resetUI'");
    target.buttonReset = Utils.castView(view, R.id.buttonReset, "field 'buttonReset'", Button.class);
    view2131296336 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.resetUI(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.buttonScanCode, "field 'buttonScanCode' and method 'startQrScan'");
    target.buttonScanCode = Utils.castView(view, R.id.buttonScanCode, "field 'buttonScanCode'", ImageButton.class);
    view2131296346 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.startQrScan(p0);
      }
    });
  }

  /**
   * Unbinding works only once: a second call finds target null and throws. Nulling the fields and
   * listeners drops the links between the views and the fragment.
   */
  @Override
  public void unbind() {
    AutomatenFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.editInput = null;
    target.buttonSave = null;
    target.buttonReset = null;
    target.buttonScanCode = null;

    view2131296338.setOnClickListener(null);
    view2131296338 = null;
    view2131296336.setOnClickListener(null);
    view2131296336 = null;
    view2131296346.setOnClickListener(null);
    view2131296346 = null;
  }
}
