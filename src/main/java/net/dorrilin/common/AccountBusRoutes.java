/*
 * Builds a fixed list from data the caller hands in, with no network call, so loading is switched
 * off as soon as the adapter is set.
 */
package net.dorrilin.common;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.holoeverywhere.ArrayAdapter;

/**
 * The bus routes of an account, passed in "busRoutes" as maps of strings: each route's name, with
 * its stop and pick-up time under it.
 */
public class AccountBusRoutes extends PLListActivity {

    @Override
    protected String getAnalyticsViewTitle() {
        return "Bus Routes";
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.Bus_Info);

        // The extra must hold a list of string maps, because the loop below walks it directly.
        List<Map<String, String>> busRoutes = (List<Map<String, String>>) getIntent().getSerializableExtra("busRoutes");
        List<CharSequence> rows = new ArrayList<CharSequence>();
        for (Map<String, String> route : busRoutes) {
            // Each row puts the route name on its first line and, via apply2LineStyle, the
            // Bus_stop_placeholder string filled with the stop and time on its second.
            rows.add(PLUtil.apply2LineStyle(route.get("name"), getString(R.string.Bus_stop_placeholder, route.get("stop"), route.get("time"))));
        }

        setListAdapter(new ArrayAdapter<CharSequence>(this, R.layout.simple_list_row_wrap_content, rows) {
            @Override
            public boolean isEnabled(int position) {
                // Routes are only shown, so a tap does nothing.
                return false;
            }
        });
        showLoading(false);
    }
}
