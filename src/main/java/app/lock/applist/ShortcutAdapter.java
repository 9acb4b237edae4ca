/*
 * Shows a list of AppItems as rows with an icon, loaded by package name, and the item's title. Row
 * clicks go to a listener with the holder and its position, and getItem lets the listener read the
 * clicked AppItem.
 */
package app.lock.applist;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.vnsolutions.fastappslocker.R;

import app.lock.ui.icons.IconLoader;

import java.util.List;

public class ShortcutAdapter extends RecyclerView.Adapter<ShortcutAdapter.ShortcutHolder> {
    private List<AppItem> items;
    private IconLoader iconLoader;
    private ShortcutClickListener listener;


    public class ShortcutHolder extends RecyclerView.ViewHolder {
        private final ImageView iconView;
        private final TextView titleView;

        public ShortcutHolder(View view) {
            super(view);
            // The handler calls listener without a null check, so setClickListener must run before
            // any row is clicked. The position passed is the holder's adapter position at click
            // time.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ShortcutAdapter.this.listener.onItemClick(ShortcutHolder.this, getAdapterPosition());
                }
            });
            iconView = view.findViewById(R.id.icon_app);
            titleView = view.findViewById(R.id.txtTitle);
        }

        public void bind(int position) {
            AppItem item = items.get(position);
            // A null entry leaves the holder's views as they were last bound.
            if (item != null) {

                iconLoader.load(item.getPackageName(), iconView);

                titleView.setText(item.title);
            }
        }
    }

    /**
     * Keeps the given list reference, so later changes to it show once the adapter is notified.
     */
    public ShortcutAdapter(Context context, List<AppItem> items) {
        super();
        this.items = items;
        this.iconLoader = new IconLoader(context.getApplicationContext());
    }

    public AppItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(ShortcutHolder vh, int position) {
        vh.bind(position);
    }

    @Override
    public ShortcutHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_shortcuts, parent, false);
        return new ShortcutHolder(view);
    }

    public static interface ShortcutClickListener {
        void onItemClick(ShortcutHolder holder, int position);
    }



    public void setClickListener(ShortcutClickListener listener) {
        this.listener = listener;
    }
}
