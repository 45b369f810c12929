/*
 * Connects the views of the pause layout to PauseFragment's fields and sends clicks on the pause
 * button to onButtonClick. unbind undoes both, and a second unbind throws.
 */
package de.dallatix.gps.mde.ui;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import de.dallatix.gps.mde.R;
import de.dallatix.gps.mde.widget.CircleButton;

public class PauseFragment_ViewBinding implements Unbinder {
  private PauseFragment target;

  private View pauseButtonView;

  public PauseFragment_ViewBinding(final PauseFragment target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws if the layout lacks the id, naming the field and the method in the
    // message.
    view = Utils.findRequiredView(source, R.id.btnPause, "field 'mBtnPause' and method 'onButtonClick'");
    target.mBtnPause = Utils.castView(view, R.id.btnPause, "field 'mBtnPause'", CircleButton.class);
    pauseButtonView = view;
    // The debouncing listener ignores repeated clicks that come in quick succession.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onButtonClick();
      }
    });
    target.mTextViewNow = Utils.findRequiredViewAsType(source, R.id.textViewNow, "field 'mTextViewNow'", TextView.class);
    target.mProgressBar = Utils.findRequiredViewAsType(source, R.id.progressBar, "field 'mProgressBar'", ProgressBar.class);
  }

  @Override
  public void unbind() {
    PauseFragment target = this.target;
    // Clearing target first makes any later call fail with this exception instead of touching
    // fields that were already cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mBtnPause = null;
    target.mTextViewNow = null;
    target.mProgressBar = null;

    // Removing the listener stops the button from keeping a reference to the fragment.
    pauseButtonView.setOnClickListener(null);
    pauseButtonView = null;
  }
}
