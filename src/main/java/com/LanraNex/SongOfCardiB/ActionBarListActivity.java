/*
 * Abstract activity base whose subclasses also receive list item clicks.
 */
package com.LanraNex.SongOfCardiB;

import android.widget.AdapterView;

public abstract class ActionBarListActivity extends AndromoActivity implements
        AdapterView.OnItemClickListener {
}
