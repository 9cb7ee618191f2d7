/*
 * Lets the user choose or type a group topic and returns it as a "#name#" tag. A single
 * ArrayAdapter feeds both the topic list and the input's autocomplete. It is filled from the
 * service once the service is ready, but only when a QID other than "0" was given. Tapping a topic
 * and pressing the back button both end through setResult, which returns whatever the input holds,
 * wrapped in '#'. A reply with no data is retried through serviceReady until tryTimes runs out.
 */
package com.quavivio.ephone;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.quavivio.ephone.parse.GetWeiQunTopicJSONResponse;
import com.quavivio.ephone.parse.WeiQunTopic;
import com.quavivio.ephone.service.Result;
import com.quavivio.ephone.service.ServiceAdapter;

import java.util.List;

public class WeiqunTopicActivity extends ExActivity implements ServiceAdapter.ServiceAdapterCallback {
    private ServiceAdapter mServiceAdapter;
    private String qid;
    /**
     * Counts down on each reply without data: the first failure sets it to 2 and retries, the
     * second sets it to 1 and retries, and the third sets it to 0 and shows a toast, so at most
     * three requests are made.
     */
    private int tryTimes = 3;
    private ArrayAdapter<WeiQunTopic> adapter;
    private AutoCompleteTextView inputField;
    private Button backBtn;
    private ListView tagsListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_weiqun_topic);
        mServiceAdapter = new ServiceAdapter(this, this);
        // Each item is shown by its toString() in the topic_text view of its row.
        adapter = new ArrayAdapter<WeiQunTopic>(this, R.layout.activity_weiqun_topic_item, R.id.topic_text);

        qid = getIntent().getStringExtra("QID");
        initLayout();

        tagsListView.setAdapter(adapter);
        inputField.setAdapter(adapter);
        // Closes the suggestion popup if it is showing.
        inputField.dismissDropDown();
        mServiceAdapter.doBindService();
    }

    private void initLayout() {
        inputField = (AutoCompleteTextView) findViewById(R.id.input_field);
        backBtn = (Button) findViewById(R.id.backBtn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back still returns the typed text as a tag; with an empty input the activity
                // closes without setting a result.
                setResult();
            }
        });
        tagsListView = (ListView) findViewById(R.id.tags);
        tagsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The name is wrapped in '#' here, so setResult leaves it unchanged.
                inputField.setText("#" + adapter.getItem(position).name + "#");
                setResult();
            }
        });
    }

    @Override
    public void callback(int messageId, Result result) {
        if (result == null)
            return;

        try {
            if (result.arg2 == -1) {
                Toast.makeText(this, "网路异常，请重试！", Toast.LENGTH_SHORT).show();
            } else {
                switch (result.requestType) {
                case 1052:
                    if (result.obj != null) {
                        GetWeiQunTopicJSONResponse topics = (GetWeiQunTopicJSONResponse) result.obj;
                        // A reply that has obj but fails isSuccess adds nothing and is not
                        // retried.
                        if (topics.isSuccess()) {
                            List<WeiQunTopic> list = topics.topics;
                            if (list != null) {
                                for (int i = 0; i < list.size(); i++) {
                                    // Added one at a time to the shared adapter, so the list and
                                    // the autocomplete both see each topic.
                                    adapter.add(list.get(i));
                                }
                                adapter.notifyDataSetChanged();
                            }
                        }
                    } else {
                        tryTimes--;
                        if (tryTimes > 0) {
                            // Retries by reissuing the same request through serviceReady.
                            this.serviceReady();
                        } else {
                            Toast.makeText(this, "获取微群话题失败!", Toast.LENGTH_SHORT).show();
                        }
                    }
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds only the missing '#' marks, e.g. "news" becomes "#news#" and "#news" becomes "#news#".
     * An empty input sets no result, so the caller gets Android's default canceled code.
     */
    private void setResult() {
        Intent data = new Intent();
        String string = inputField.getText().toString();
        if (string != null && string.length() > 0) {
            if (!string.startsWith("#")) {
                string = "#" + string;
            }
            if (!string.endsWith("#")) {
                string = string + "#";
            }
            data.putExtra("TAG", string);
            this.setResult(RESULT_OK, data);
        }

        finish();
    }

    @Override
    public void serviceReady() {
        // Without a group id no request is made and the list stays empty, so typed input is the
        // only source.
        if (qid != null && !"0".equals(qid)) {
            mServiceAdapter.getWeiboQunTopics(qid, 0, 0);
        }
    }

    @Override
    protected void onDestroy() {
        // Unbinds without a null check, since onCreate always creates and binds the adapter.
        mServiceAdapter.doUnbindService();
        super.onDestroy();
    }

}
