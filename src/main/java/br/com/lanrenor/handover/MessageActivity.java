/*
 * Shows the message thread between the local person and a fixed back-office key, kept live from
 * Firebase Realtime Database. onCreate takes the first stored Pessoa, builds the path of the
 * conversation from both keys and attaches a listener. On every change the listener rebuilds the
 * shared list, sorts it by timestamp, refreshes the adapter and scrolls to the last message;
 * onDestroy detaches it. Without a stored Pessoa no listener is attached, and the list stays
 * empty.
 */
package br.com.lanrenor.handover;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.widget.BaseAdapter;
import android.widget.ListView;

import br.com.lanrenor.handover.bean.Message;
import br.com.lanrenor.handover.bean.Pessoa;
import br.com.lanrenor.handover.util.FirebaseUtil;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Shows the messages exchanged between the user and the central.
 */
public class MessageActivity extends AppCompatActivity {

    /**
     * The adapter receives this list, and the listener changes it in place, so both always read
     * the same messages.
     */
    private List<Message> messages = new ArrayList<>();
    private ListView listView;
    private BaseAdapter messageAdapter;
    private DatabaseReference userMessagesRef;
    private ValueEventListener messagesListener;

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_messages);

        ActionBar bar = getSupportActionBar();
        bar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.actionBarColor)));
        bar.setTitle(Html.fromHtml("<font color=\"#FFFFFF\">" + bar.getTitle() + "</font>"));

        listView = (ListView) findViewById(R.id.list_view_messages);

        messageAdapter = new MessageAdapter(this, messages);
        listView.setAdapter(messageAdapter);

        ORMDBHelper databaseHelper = ORMDBHelper.getHelper(getApplicationContext());
        RuntimeExceptionDao<Pessoa, Integer> pessoaDao = databaseHelper.getPessoaDao();
        QueryBuilder<Pessoa, Integer> queryBuilder = pessoaDao.queryBuilder();

        Pessoa pessoa = null;

        try {
            // The first row of the person table is taken as the current user.
            pessoa = pessoaDao.queryForFirst(queryBuilder.prepare());
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (pessoa != null) {
            // FirebaseUtil gets the context before any reference is requested.
            FirebaseUtil.setContext(getContext());

            userMessagesRef = getUserMessagesRef(pessoa.getId().toString());

            // This listener is removed in onDestroy, when the screen goes away.
            messagesListener = userMessagesRef.addValueEventListener(getUserMessagesValueEventListener());
        }
    }

    @Override
    protected void onDestroy() {
        if (userMessagesRef != null) {
            userMessagesRef.removeEventListener(messagesListener);
        }
        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        messageAdapter.notifyDataSetChanged();
        scrollMyListViewToBottom();
    }

    @Override
    protected void onResume() {
        super.onResume();

        messageAdapter.notifyDataSetChanged();
        scrollMyListViewToBottom();
    }

    private ValueEventListener getUserMessagesValueEventListener() {

        return new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Each snapshot holds the whole conversation, so the list is emptied and rebuilt
                // rather than appended to.
                messages.clear();

                for (DataSnapshot messageSnapshot: dataSnapshot.getChildren()){
                    Message message = messageSnapshot.getValue(Message.class);

                    messages.add(message);
                }

                Comparator<Message> comparator;
                comparator  = new Comparator<Message>() {
                    public int compare(Message p1, Message p2) {
                        // Three-way comparison gives ascending timestamps, oldest first, so the
                        // newest message ends up at the bottom.
                        return p1.getTimestamp() < p2.getTimestamp() ? -1 :
                                (p1.getTimestamp()  > p2.getTimestamp()  ? 1 : 0);
                    }
                };
                Collections.sort(messages, comparator);

                messageAdapter.notifyDataSetChanged();
                scrollMyListViewToBottom();
            }

            @Override
            public void onCancelled(DatabaseError firebaseError) {

            }
        };
    }

    /**
     * Builds the path of this user's conversation with the back office; the debug build adds the
     * company string to the root node name.
     */
    private DatabaseReference getUserMessagesRef(String userKey){
        String backOfficeKey = "CENTRAL00001";
        String messageKey = getMessageKey(userKey, backOfficeKey);
        DatabaseReference messagesRef;


        if (getResources().getInteger(R.integer.DEBUG) == 1){
            messagesRef = FirebaseUtil.getReference("messages" + getString(R.string.db_company)).child(messageKey);
        } else {
            messagesRef = FirebaseUtil.getReference("messages").child(messageKey);
        }
        return messagesRef;
    }

    private String getMessageKey(String firstKey, String secondKey) {
        String[] keys = {firstKey, secondKey};

        // Sorting makes the key the same whatever the argument order; for example "42" and
        // "CENTRAL00001" give "42:CENTRAL00001".
        Arrays.sort(keys, String.CASE_INSENSITIVE_ORDER);

        return keys[0] + ":" + keys[1];
    }

    private Context getContext(){
        return this;
    }

    private void scrollMyListViewToBottom() {
        // The selection is posted so that it runs after the list has taken the adapter's new
        // count.
        listView.post(new Runnable() {
            @Override
            public void run() {
                // Select the last row so it will scroll into view...
                listView.setSelection(messageAdapter.getCount() - 1);
            }
        });
    }
}
