/*
 * Builds the start screen in code as one ListView of section titles and starts the matching
 * section's activity when a row is tapped. The titles are resolved from string resources in
 * onCreate, and the two static arrays are parallel, so a row's position picks both its title and
 * its class.
 */
package com.priteren.titanicringtonesoffline;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/** The app's start screen: lists the ringtone sections by title and opens the chosen one. */
public class Activity000 extends AppCompatActivity implements AdapterView.OnItemClickListener {

    /**
     * Must keep the same length and order as TITLES, because onItemClick uses the row position as
     * an index into this array; a row without a matching class would throw
     * ArrayIndexOutOfBoundsException.
     */
    private static final Class<?>[] SECTIONS = {
            Audio314551.class, Audio314552.class, Audio314554.class, Audio314555.class, Audio314556.class};
    private static final int[] TITLES = {
            R.string.Audio314551_activity_title, R.string.Audio314552_activity_title,
            R.string.Audio314554_activity_title, R.string.Audio314555_activity_title,
            R.string.Audio314556_activity_title};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] titles = new String[TITLES.length];
        for (int i = 0; i < TITLES.length; i++) {
            titles[i] = getString(TITLES[i]);
        }
        ListView list = new ListView(this);
        list.setId(android.R.id.list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position is the row index from the adapter, so tapping the third row (index 2) starts
        // Audio314554.
        startActivity(new Intent(this, SECTIONS[position]));
    }
}
