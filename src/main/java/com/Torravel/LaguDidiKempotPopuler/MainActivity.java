/*
 * The launcher: lists the playlist screens by title and opens the one chosen.
 */
package com.Torravel.LaguDidiKempotPopuler;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Each row's position indexes two parallel string arrays, one of row titles and one of activity
 * class names.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The row at position i opens classes[i], so this array needs an entry for every title, in
        // the same order.
        final String[] classes = getResources().getStringArray(R.array.main_screen_classes);
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.main_screen_titles)));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // setClassName takes this app's package from the context, so each entry must be
                // the fully qualified name of an activity of this app.
                startActivity(new Intent().setClassName(MainActivity.this, classes[position]));
            }
        });
        setContentView(list);
    }
}
