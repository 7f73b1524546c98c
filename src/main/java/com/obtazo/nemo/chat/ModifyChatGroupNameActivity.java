/*
 * Lets the user rename a chat group whose topic arrives in the intent extra "CHAT_GROUP_TOPIC".
 * The group is looked up once at creation, its current title is prefilled and fully selected, and
 * a text watcher keeps the submit button disabled while the text equals that title. On click the
 * trimmed name is checked locally, then sent through an RpcAsyncTask that shows a dialog before
 * the call, removes it afterwards, and closes the screen in its success callback.
 */
package com.obtazo.nemo.chat;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.obtazo.nemo.BaseActivity;
import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.client.AsyncException;
import com.obtazo.nemo.group.model.ChatGroup;
import com.obtazo.nemo.util.RpcAsyncTask;

import java.text.SimpleDateFormat;

public class ModifyChatGroupNameActivity extends BaseActivity {

    private ChatGroup chatGroup;
    private String topic;
    
    private EditText groupNameEditText;
    
    SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss E");
    
    @Override
    protected void onLoggedInCreate(Bundle savedInstanceState) {
        
        getSupportActionBar().setTitle(R.string.modify_chat_group_name);
        
        setContentView(R.layout.activity_modify_chat_group_name);
        
        topic = getIntent().getStringExtra("CHAT_GROUP_TOPIC");
        // The group found here is dereferenced right below and in both listeners, so the topic
        // must name a group the manager already holds.
        chatGroup = NemoManagers.chatGroupManager.findChatGroupByTopic(topic);
        groupNameEditText = (EditText) findViewById(R.id.groupNameEditText);
        groupNameEditText.setText(chatGroup.getTitle());
        // Selecting the whole title means the first keystroke replaces it instead of appending to
        // it.
        groupNameEditText.setSelection(0, chatGroup.getTitle().length());
        
        final Button modifyTitleBtn = (Button) findViewById(R.id.modifyTitleBtn);
        modifyTitleBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String groupName = ModifyChatGroupNameActivity.this.groupNameEditText.getText().toString()
                        .trim();
                // Length is measured after trimming, so "  Team  " counts as 4 characters and
                // passes. A blank string or one over 25 characters only shows a toast and sends
                // nothing.
                if(TextUtils.isEmpty(groupName) || groupName.length() > 25) {
                    Toast.makeText(ModifyChatGroupNameActivity.this, ModifyChatGroupNameActivity.this.getText(R.string.illegal_chat_group_name),
                            Toast.LENGTH_SHORT).show();
                } else {
                    new RpcAsyncTask<Void, Void, Void>(ModifyChatGroupNameActivity.this) {
                        @Override
                        protected Void doInBackground(Void... params) throws AsyncException {
                            // Runs in the background task; groupName is a final local captured at
                            // click time, so edits made while the call runs do not change what is
                            // sent.
                            NemoManagers.chatGroupManager.modifyChatGroupName(chatGroup.getTopic(), groupName);
                            return null;
                        }

                        @Override
                        protected void onPreExecute() {
                            // The same dialog id is shown here and removed in postExecute, so the
                            // two must stay in step.
                            ModifyChatGroupNameActivity.this.showDialog(4);
                        }

                        @Override
                        protected void postExecute() {
                            ModifyChatGroupNameActivity.this.removeDialog(4);
                        }

                        @Override
                        protected void postExecuteSuccess(Void result) {
                            // Finishing happens only in the success callback, so the entered text
                            // stays on screen if this is not reached.
                            ModifyChatGroupNameActivity.this.finish();
                        }
                    }.execute();
                }
                

            }
        });

        groupNameEditText.addTextChangedListener(new TextWatcher(){
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Compares the raw text, before any trimming, against the title cached when the
                // screen was created.
                if(s.toString().equals(chatGroup.getTitle())) {
                    modifyTitleBtn.setEnabled(false);
                } else {
                    modifyTitleBtn.setEnabled(true);
                }
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void afterTextChanged(Editable s) {}
        });
    }

    @Override
    protected void onLoggedInResume() {}


}
