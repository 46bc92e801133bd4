/*
 * Shows a modal dialog in the WarningDialog style with a title and message, laid out by
 * ctrl_warning_view and closed by its dismiss button.
 */
package bn.com.bruneiweather.android.common;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import bn.com.bruneiweather.android.R;

public class WarningWindow extends Dialog {

    public WarningWindow(Context context, String title, String content) {
        super(context, R.style.WarningDialog);

        setContentView(R.layout.ctrl_warning_view);

        final TextView tvTitle = (TextView) findViewById(R.id.textview_warning_title);
        final TextView tvContent = (TextView) findViewById(R.id.textview_warning_content);
        final Button dismiss = (Button) findViewById(R.id.button_warning_dismiss);

        // Empty strings keep the layout's own text. Both arguments must be non-null, since
        // length() is called on them.
        if (title.length() > 0) {
            tvTitle.setText(title);
        }

        if (content.length() > 0) {
            tvContent.setText(content);
        }

        // The button only closes the dialog; the caller is not notified.
        dismiss.setOnClickListener(new android.view.View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
