/*
 * Builds and shows a long, vertically centred toast from the alerter layout with an optional
 * title, message and icon. showResources turns resource ids into strings, where 0 means none, and
 * passes them to showMessage. showMessage hides the empty text views and picks the icon from an
 * explicit id first, then from the style.
 */
package be.quaberia.tintinbooks;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

/**
 * A custom toast that shows alert messages.
 */
public class Alerter extends Toast {

    // the context used to create the alert message.
    private Context context;

    public Alerter(Context context) {
        super(context);
        this.context = context;
    }

    // ----------------------------------------
    // * Show an alert message from a resource id.
    // ----------------------------------------
    public void showResources(
            int titleResource, int messageResource,
            int icon, AlertStyle style) {

        String title = "";
        // 0 is the "no resource" marker and yields an empty string, which showMessage then hides.
        if (titleResource != 0)
            title = this.context.getResources().getString(titleResource);

        String message = "";
        if (messageResource != 0)
            message = this.context.getResources().getString(messageResource);

        showMessage(title, message, icon, style);
    }

    // ----------------------------------------
    // * Show an alert message from a message.
    // ----------------------------------------
    public void showMessage(
            String title, String message,
            int icon, AlertStyle style
    ) {
        LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new view is inflated on every call and set as this toast's view, replacing any view
        // set earlier.
        View toastView = inflater.inflate(R.layout.alerter, null);

        TextView titleTextView = toastView.findViewById(R.id.alert_title);
        // title and message must not be null, since equals is called on them; pass "" to hide a
        // line.
        if (!title.equals(""))
            titleTextView.setText(title);
        else
            titleTextView.setVisibility(View.GONE);

        TextView messageTextView = toastView.findViewById(R.id.alert_message);
        if (!message.equals(""))
            messageTextView.setText(message);
        else
            messageTextView.setVisibility(View.GONE);

        ImageView iconImageView = toastView.findViewById(R.id.alert_icon);
        // An explicit icon wins. Otherwise ERROR uses the error drawable, NONE hides the icon, and
        // NORMAL or WARNING keep whatever the layout defines.
        if (icon != 0) {
            iconImageView.setImageResource(icon);
        } else if (style == AlertStyle.ERROR) {
            iconImageView.setImageResource(R.drawable.ic_error_black_24dp);
        } else if (style == AlertStyle.NONE) {
            iconImageView.setVisibility(View.GONE);
        }

        this.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        this.setDuration(Toast.LENGTH_LONG);
        this.setView(toastView);
        this.show();
    }

    public enum AlertStyle
    {
        NONE, NORMAL, ERROR, WARNING
    }
}
