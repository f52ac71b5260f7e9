/*
 * Lists support requests, each row showing a title, an HTML message, a status, a thumbnail and a
 * delete button. A delete first asks for confirmation, then sends the request id and user id
 * through ServerApiClient. When the JSON reply has a positive "Status", the request is removed
 * from the shared list and the list is redrawn. A network error shows a message and leaves the
 * list unchanged. Rows are recycled through a holder kept in the view's tag.
 */
package com.valraren.gamesdk.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.valraren.gamesdk.R;
import com.valraren.gamesdk.helper.MessageHelper;
import com.valraren.gamesdk.helper.ServerApiClient;
import com.valraren.gamesdk.helper.VolleySingleton;
import com.valraren.gamesdk.models.SupportRequest;
import com.valraren.gamesdk.widgets.DialogHelper;
import com.valraren.gamesdk.widgets.ScoinButton;
import com.valraren.gamesdk.widgets.ScoinTextView;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SupportRequestAdapter extends BaseAdapter {

    private Context context;
    private List<SupportRequest> requests;
    private LayoutInflater inflater;
    /**
     * Sends the delete call; userId is sent along with each request id.
     */
    private ServerApiClient requestHelper;
    private String userId;

    private static class SupportViewHolder {
        ScoinTextView titleText;
        ScoinTextView messageText;
        NetworkImageView thumbnailView;
        ScoinButton statusButton;
        ImageButton deleteButton;
    }

    public SupportRequestAdapter(Context context, List<SupportRequest> requests, ServerApiClient requestHelper, String userId) {
        this.context = context;
        this.requests = requests;
        this.requestHelper = requestHelper;
        this.userId = userId;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SupportViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_support_item, parent, false);
            holder = new SupportViewHolder();
            holder.titleText = (ScoinTextView) convertView.findViewById(R.id.tv_support_title);
            holder.messageText = (ScoinTextView) convertView.findViewById(R.id.tv_support_msg);
            holder.thumbnailView = (NetworkImageView) convertView.findViewById(R.id.support_thumb);
            holder.statusButton = (ScoinButton) convertView.findViewById(R.id.btn_status);
            holder.deleteButton = (ImageButton) convertView.findViewById(R.id.btn_delete);

            convertView.setTag(holder);
        } else {
            holder = (SupportViewHolder) convertView.getTag();
            // Clearing the URL of a recycled row cancels its pending load and drops the old
            // picture, so the previous row's thumbnail does not linger while the new one loads.
            holder.thumbnailView.setImageUrl(null, VolleySingleton.getImageLoader());
        }

        // set data
        final SupportRequest request = (SupportRequest) getItem(position);
        if (request != null) {
            holder.titleText.setText(request.title);
            // The message is parsed as HTML, so markup in it shows as styled text.
            holder.messageText.setText(Html.fromHtml(request.message));
            holder.statusButton.setText(request.status);

            //setup thumbnail image
            holder.thumbnailView.setImageUrl(request.thumbnailUrl, VolleySingleton.getImageLoader());
            // A new listener is set on every bind, so the button of a recycled row deletes the
            // request it now shows, not the one it was first made for.
            holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DialogHelper.showConfirmDialog(context, R.string.confirm_delete_issue, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The id is stored as a string and parsed to a long for the
                                    // call; an id that is not numeric throws NumberFormatException
                                    // inside this handler.
                                    long requestId = Long.parseLong(request.id);
                                    // The captured request tells the response listener which entry
                                    // to remove; "TAG" is passed as the call's tag.
                                    requestHelper.deleteSupport("TAG", requestId, userId,
                                            createDeleteResponseListener(request),createErrorListener());
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    dialog.dismiss();
                                    break;
                                default:
                                    break;
                            }
                        }
                    });
                }
            });
        }
        return convertView;
    }

    @Override
    public int getCount() {
        return requests.size();
    }

    @Override
    public Object getItem(int position) {
        return requests.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void removeRequest(SupportRequest request) {
        // remove(Object) matches by equals and removes only the first match; a null or empty list
        // does nothing and is not redrawn.
        if (requests != null && requests.size() > 0) {
            requests.remove(request);
            notifyDataSetChanged();
        }
    }

    private Response.Listener<JSONObject> createDeleteResponseListener(final SupportRequest request) {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Volley delivers responses on the main thread, so removeRequest can change the
                // adapter directly.
                handleResponse(response);
            }

            public void handleResponse(JSONObject response) {
                try {
                    // A missing or non-integer "Status" throws JSONException, which is only
                    // printed, so the row stays.
                    int status = response.getInt("Status");
                    if (status > 0) {
                        /*
                        * The Request was removed if status > 0
                        * Update UI after deleting
                        * */
                        removeRequest(request);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
    }

    private Response.ErrorListener createErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Any Volley error, whether a timeout or a server error code, shows the same
                // maintain_error_message and keeps the row.
                MessageHelper.showMessage(context, context.getString(R.string.maintain_error_message));
            }
        };
    }
}
