/*
 * Shows a grid of wallpaper thumbnails in which the number of bought albums decides how many can
 * open a full image. onCreateView reads the bought count from ProductModel, sizes the columns from
 * the screen width and attaches WallAdapter. The adapter compares each position with that count:
 * an open cell shows its thumbnail and launches XtrasWallShowActivity, while a locked cell shows a
 * locked image and a warning toast. SquareImageView makes each cell as tall as it is wide.
 */
package be.quaberia.tintinbooks;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

public class WallGridFragment extends Fragment {

    // ----------------------------------------
    // * Factory methods
    // //----------------------------------------
    public static WallGridFragment newInstance() {
        return new WallGridFragment();
    }

    // ----------------------------------------
    // * Attributes
    // ----------------------------------------
    int unlockedCount = 0;

    // ----------------------------------------
    // * Creation
    // ----------------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    // ----------------------------------------
    // * Create the view
    // ----------------------------------------
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View appView = inflater.inflate(R.layout.page_wall, container, false);

        ProductModel productModel = ProductModel.getInstance(getContext());
        unlockedCount = productModel.countBoughtAlbums();

        DisplayMetrics metrics = getActivity().getResources().getDisplayMetrics();
        // Screen width in dp divided by 212 dp per column, floored, with a minimum of 2. A width
        // of 411 dp gives 1.94, which floors to 1 and is raised to 2; a width of 800 dp gives
        // 3.77, which floors to 3.
        float columns = (metrics.widthPixels/metrics.density)/212;
        int columnsFloor = (int) (Math.floor(columns));
        int columnsCount = (columnsFloor < 2) ? 2 : columnsFloor;

        GridView gridview = appView.findViewById(R.id.gridview);
        gridview.setAdapter(new WallAdapter(getContext()));
        gridview.setNumColumns(columnsCount);

        androidx.appcompat.app.ActionBar actionBar = ((androidx.appcompat.app.AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.title_extras);
        }

        return appView;
    }
    // ----------------------------------------
    // * Class WallAdapter
    // ----------------------------------------
    public class WallAdapter extends BaseAdapter {
        private Context context;

        public WallAdapter(Context c) {
            context = c;
        }
        public int getCount() {
            // The item count comes from the thumbnail array. wallIds must keep the same length and
            // order, because one position indexes both arrays.
            return wallThumbIds.length;
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        // create or reuse an ImageView for each item referenced by the Adapter
        public View getView(final int position, View convertView, ViewGroup parent) {
            SquareImageView imageView;
            // Recycled cells are reused; both branches below set the image and the listener, so
            // nothing carries over from the cell's previous position.
            if (convertView == null) {
                imageView = new SquareImageView(context);

            } else {
                imageView = (SquareImageView) convertView;
            }

            // Position p is open when p is at most unlockedCount. With 0 albums bought, position 0
            // is open and position 1 is locked; with 3 bought, positions 0 to 3 are open.
            if (unlockedCount >= position) {
                imageView.setImageResource(wallThumbIds[position]);
                imageView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(), XtrasWallShowActivity.class);
                        // Passes the full-size drawable at the same position under the key
                        // "wallResId".
                        intent.putExtra("wallResId", wallIds[position]);
                        getActivity().startActivity(intent);
                    }
                });
            } else {
                imageView.setImageResource(R.drawable.xtra_wall_thumb_locked);
                imageView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Alerter alert = new Alerter(getContext());
                        // Locked cells still take clicks, but they only show the not-unlocked
                        // warning.
                        alert.showResources(R.string.warning, R.string.popup_wall_not_unlocked, 0, Alerter.AlertStyle.ERROR);
                    }
                });
            }

            return imageView;
        }

        // references to our wall thumbnails
        private Integer[] wallThumbIds = {
                R.drawable.xtra_wall_thumb_01, R.drawable.xtra_wall_thumb_23,
                R.drawable.xtra_wall_thumb_35, R.drawable.xtra_wall_thumb_37,
                R.drawable.xtra_wall_thumb_39, R.drawable.xtra_wall_thumb_41,
                R.drawable.xtra_wall_thumb_43, R.drawable.xtra_wall_thumb_45,
                R.drawable.xtra_wall_thumb_47, R.drawable.xtra_wall_thumb_49,
                R.drawable.xtra_wall_thumb_02, R.drawable.xtra_wall_thumb_04,
                R.drawable.xtra_wall_thumb_06, R.drawable.xtra_wall_thumb_08,
                R.drawable.xtra_wall_thumb_10, R.drawable.xtra_wall_thumb_12,
                R.drawable.xtra_wall_thumb_14, R.drawable.xtra_wall_thumb_16,
                R.drawable.xtra_wall_thumb_18, R.drawable.xtra_wall_thumb_20,
                R.drawable.xtra_wall_thumb_24, R.drawable.xtra_wall_thumb_26,
                R.drawable.xtra_wall_thumb_28, R.drawable.xtra_wall_thumb_30
        };
        // references to our wall images
        private Integer[] wallIds = {
                R.drawable.xtra_wall_01, R.drawable.xtra_wall_23,
                R.drawable.xtra_wall_35, R.drawable.xtra_wall_37,
                R.drawable.xtra_wall_39, R.drawable.xtra_wall_41,
                R.drawable.xtra_wall_43, R.drawable.xtra_wall_45,
                R.drawable.xtra_wall_47, R.drawable.xtra_wall_49,
                R.drawable.xtra_wall_02, R.drawable.xtra_wall_04,
                R.drawable.xtra_wall_06, R.drawable.xtra_wall_08,
                R.drawable.xtra_wall_10, R.drawable.xtra_wall_12,
                R.drawable.xtra_wall_14, R.drawable.xtra_wall_16,
                R.drawable.xtra_wall_18, R.drawable.xtra_wall_20,
                R.drawable.xtra_wall_24, R.drawable.xtra_wall_26,
                R.drawable.xtra_wall_28, R.drawable.xtra_wall_30
        };
    }

    // ----------------------------------------
    // * Class SquareImageView for the gridview.
    // ----------------------------------------
    public class SquareImageView extends ImageView {
        public SquareImageView(Context context) {
            super(context);
        }

        @Override
        public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Passing the width spec for both dimensions makes the cell measure square to its
            // column width.
            super.onMeasure(widthMeasureSpec, widthMeasureSpec);
        }
    }

}
