/*
 * Backs the login-switch list: one or two header rows, followed by past logins other than the
 * current patron's. Positions below headerCount are headers, and getItem returns null for them,
 * which getView uses to choose header rendering. Later positions map to history items shifted by
 * headerCount.
 */
package ca.caltedor.meescan;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

class HistoryAdapter extends BaseAdapter {

    /**
     * A snapshot taken at construction; later history changes appear only in a new adapter.
     */
    private final ArrayList items;
    private final LayoutInflater inflater;
    private int headerCount;
    private Context context;

    @Override
    public HistoryEntry getItem(int i) {
        return i >= headerCount ? (HistoryEntry) items.get(i - headerCount) : null;
    }

    @Override
    public int getCount() {
        return headerCount + items.size();
    }

    @Override
    public long getItemId(int i) {
        // Headers get negative ids so they never collide with item indices: with headerCount 2,
        // position 1 gets -2 and position 3 gets item id 1.
        return i >= headerCount ? (long) (i - headerCount) : (long) (-1 - i);
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {

        View result;
        if (view == null)
            result = inflater.inflate(R.layout.item_login_history, viewGroup, false);
        else
            result = view;

        TextView tvTitle = (TextView) result.findViewById(R.id.login_history_title);
        TextView tvSubtitle = (TextView) result.findViewById(R.id.login_history_subtitle);
        ImageView ivIcon = (ImageView) result.findViewById(R.id.login_history_icon);
        View vSep = result.findViewById(R.id.login_history_separator);

        HistoryEntry entry = getItem(position);
        if (entry != null) {
            tvTitle.setText(entry.name);
            String subtitle = entry.patronDisplayCode;
            tvSubtitle.setText(TextUtils.isEmpty(subtitle) ? entry.patronCode : subtitle);
            tvSubtitle.setVisibility(View.VISIBLE);
            ivIcon.setImageResource(R.drawable.ic_history_black_24dp);
        } else {
            Resources r = context.getResources();
            // The current patron's label falls back from name to display code to patron code.
            String name = AppSession.getInstance().getPatronName();
            if (TextUtils.isEmpty(name)) {
                name = AppSession.getInstance().getPatronDisplayCode();
                if (TextUtils.isEmpty(name))
                    name = AppSession.getInstance().getPatronCodeOrEmpty();
            }
            tvTitle.setText(position == 0 ? r.getString(R.string.login_menu_new)
                    : r.getString(R.string.login_menu_other, name));
            tvSubtitle.setVisibility(View.GONE);
            ivIcon.setImageResource(position == 0 ? R.drawable.ic_person_add_black_24dp : R.drawable.ic_account_circle_black_24dp);

            // The separator shows only under the last header, and only when history entries follow
            // it.
            if (position == headerCount - 1 && items.size() > 0) {
                vSep.setVisibility(View.VISIBLE);
                return result;
            }
        }

        vSep.setVisibility(View.GONE);
        return result;
    }

    HistoryAdapter(Context context) {
        items = LoginHistory.getInstance().getOtherEntries();
        inflater = LayoutInflater.from(context);
        this.context = context;

        // A second header for the current patron appears only when a patron code is set; the count
        // is fixed here, once.
        headerCount =  TextUtils.isEmpty(AppSession.getInstance().getPatronCodeOrEmpty()) ? 1 : 2;
    }
}
