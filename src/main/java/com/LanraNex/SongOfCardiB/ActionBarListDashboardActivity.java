/*
 * Abstract dashboard activity base whose subclasses also receive list item clicks.
 */
package com.LanraNex.SongOfCardiB;

import android.widget.AdapterView;

public abstract class ActionBarListDashboardActivity extends DashboardActivity implements AdapterView.OnItemClickListener{


}
