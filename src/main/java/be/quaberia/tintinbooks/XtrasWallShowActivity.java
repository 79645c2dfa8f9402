/*
 * Shows one drawable as the whole screen: an ImageView built in code becomes the content, and its
 * image is the resource id passed in the intent extra "wallResId".
 */
package be.quaberia.tintinbooks;

import android.os.Bundle;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows one wallpaper of the extras wall: the drawable whose id comes as the extra "wallResId".
 */
public class XtrasWallShowActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImageView wallView = new ImageView(this);
        wallView.setImageResource(getIntent().getIntExtra("wallResId", 0));
        setContentView(wallView);
    }
}
