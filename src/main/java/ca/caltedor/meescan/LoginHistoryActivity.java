/*
 * Shows a title-less list filled by HistoryAdapter and hands the tapped row back to the caller,
 * which gets RESULT_OK with the row's id as a long extra.
 */
package ca.caltedor.meescan;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

public class LoginHistoryActivity extends androidx.appcompat.app.AppCompatActivity implements AdapterView.OnItemClickListener {
    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);

        // The title feature has to be requested before setContentView.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_login_history);

        HistoryAdapter adapter = new HistoryAdapter(this);
        ListView results = (ListView)findViewById(R.id.resultsList);
        results.setAdapter(adapter);
        results.setOnItemClickListener(this);

        getWindow().setBackgroundDrawableResource(R.color.listShadow);
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        // The id is the adapter's item id for the row, not its position.
        Intent result = new Intent();
        result.putExtra(
                "ca.caltedor.meescan.login_history_result",
                id
        );
        setResult(RESULT_OK, result);
        finish();
    }
}
