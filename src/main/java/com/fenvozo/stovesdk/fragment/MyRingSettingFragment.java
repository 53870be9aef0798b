/*
 * Edits my profile. Nickname and status message are posted together through requestMember's
 * "set_profile" path when Save is pressed, but only if the trimmed nickname has at least two
 * characters; a success returns to the previous page. Modify opens a dialog whose camera and photo
 * buttons start an image activity. onActivityResult turns the returned picture into a Base64 JPEG
 * and posts it on its own at once. isChanged guards Back so edited text is not dropped without a
 * prompt.
 */
package com.fenvozo.stovesdk.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.fenvozo.stovesdkcore.loader.LoadTask;
import com.fenvozo.stovesdkcore.fragment.StoveCoreFragment;
import com.fenvozo.stovesdkcore.models.BaseResult;
import com.fenvozo.stovesdkcore.utils.S;
import com.fenvozo.stovesdkcore.utils.StoveLogger;
import com.fenvozo.stovesdkcore.utils.StoveProgress;
import com.fenvozo.stovesdkcore.utils.StoveToast;
import com.fenvozo.stovesdkcore.utils.StoveUtils;
import com.fenvozo.stovesdkcore.view.ScalableLayout;
import com.fenvozo.stovesdkcore.view.StoveQuickButton;
import com.fenvozo.stovesdkcore.view.StoveSingleClickListener;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;

/**
 * Profile edit: nickname and status message saved together, and a new main picture from the camera
 * or the photos, sent at once; after that my home tells the messenger the new picture.
 */
public class MyRingSettingFragment extends StoveCoreFragment {
    /**
     * Request codes that tell the two picture sources apart in onActivityResult.
     */
    private static final int REQUEST_CAMERA = 1, REQUEST_PHOTO = 2;

    /**
     * The values shown when the page opened; isChanged compares the fields against them.
     */
    private String firstBigPicUrl, nickname, statusMessage;
    private ImageView ivPicture;
    private EditText etNickname, etStatus;
    private View vBack, vClose, btModify, btSave;
    /**
     * The picture-source dialog, kept so a click on one of its buttons can dismiss it.
     */
    private Dialog dialog;

    public MyRingSettingFragment(String firstBigPicUrl, String nickname, String statusMessage, String middleCode) {
        this.firstBigPicUrl = firstBigPicUrl;
        this.nickname = nickname;
        this.statusMessage = statusMessage;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context c = getActivity();
        // The placeholder status text is not a real message, so it is cleared. The field then
        // shows its hint, and isChanged compares against "" instead of the placeholder.
        if (statusMessage.equals(S.getString(c, "home_ui_label_myconditiondefault"))) {
            statusMessage = "";
        }
        FrameLayout root = new FrameLayout(c);
        RelativeLayout rlBackground = new RelativeLayout(c);
        rlBackground.setBackgroundColor(Color.WHITE);
        root.addView(rlBackground);
        setHomeLayoutSize(rlBackground);

        LinearLayout llPage = new LinearLayout(c);
        llPage.setOrientation(LinearLayout.VERTICAL);
        rlBackground.addView(llPage, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        vBack = new View(c);
        vClose = new View(c);
        llPage.addView(GameListFragment.drawTitleBar(c, S.getString(c, "profilesetting_ui_label_pagetitle"), vBack, vClose));

        // Positions below are in a 660 by 578 design space scaled by ScalableLayout. The 220-unit
        // picture sits at x 50 with Modify under it at y 275, and the text fields sit to the right
        // at x 310.
        ScalableLayout sl = new ScalableLayout(c, 660, 578);
        ivPicture = new ImageView(c);
        ivPicture.setScaleType(ImageView.ScaleType.FIT_XY);
        if (StoveUtils.isNull(firstBigPicUrl)) {
            ivPicture.setImageResource(S.getDrawableId(c, "home_pic_blank"));
        } else {
            Glide.with(StoveQuickButton.getInstance(c).getContext()).load(firstBigPicUrl).into(ivPicture);
        }
        sl.addView(ivPicture, 50, 40, 220, 220);
        btModify = button(c, sl, "profilesetting_ui_button_modify", 50, 275, 220);

        etNickname = field(c, sl, "profilesetting_ui_label_nickname", "profilesetting_ui_label_blanknickname", nickname, 40);
        // Each field puts its label at y and the input 45 below it, so the nickname input sits at
        // 85 and the status input at 235.
        etStatus = field(c, sl, "profilesetting_ui_label_statemessage", "profilesetting_ui_label_blankstatemessage", statusMessage, 190);
        btSave = button(c, sl, "profilesetting_ui_button_save", 230, 450, 200);
        llPage.addView(sl);

        // One listener serves these four views and the dialog buttons, telling them apart by
        // identity or by id.
        for (View v : new View[]{vBack, vClose, btModify, btSave}) {
            v.setOnClickListener(onClickListener);
        }
        return root;
    }

    private static Button button(Context c, ScalableLayout sl, String text, float x, float y, float width) {
        Button bt = new Button(c);
        bt.setText(S.getString(c, text));
        sl.addView(bt, x, y, width, 80);
        return bt;
    }

    /**
     * Returns only the EditText; the label is added to sl and not kept.
     */
    private static EditText field(Context c, ScalableLayout sl, String label, String hint, String text, float y) {
        TextView tvLabel = new TextView(c);
        tvLabel.setText(S.getString(c, label));
        tvLabel.setTextColor(Color.parseColor("#999999"));
        sl.addView(tvLabel, 310, y, 300, 40);
        sl.setScale_TextSize(tvLabel, 24);
        EditText et = new EditText(c);
        et.setHint(S.getString(c, hint));
        et.setText(text);
        et.setSingleLine(true);
        sl.addView(et, 310, y + 45, 300, 80);
        return et;
    }

    /**
     * Text is compared untrimmed, so adding a trailing space counts as a change.
     */
    private boolean isChanged() {
        return !etNickname.getText().toString().equals(nickname) || !etStatus.getText().toString().equals(statusMessage);
    }

    /**
     * Sends the given profile fields; success runs done, failure shows the network error.
     */
    private void saveProfile(JsonObject entity, final Runnable done) {
        // The progress bar stays until either callback removes it.
        final Context c = getActivity();
        StoveProgress.createProgressBar(c, false);
        MyRingFacebookFragment.requestMember(c, "set_profile", entity, BaseResult.class, new LoadTask.OnLoadListener<BaseResult>() {
            @Override
            public void onLoadSuccess(BaseResult result) {
                StoveProgress.destroyProgressBar();
                // Success needs return code 0 and a fragment still attached, because done works on
                // the fragment manager or views. Anything else, including a detached page, takes
                // the error path.
                if (result != null && result.getReturn_code() == 0 && getActivity() != null) {
                    done.run();
                } else {
                    // Reuses the fail path, so a null result or a nonzero code shows the same
                    // network-error toast.
                    onLoadFail(0, null);
                }
            }

            @Override
            public void onLoadFail(int returnCode, String returnMessage) {
                StoveProgress.destroyProgressBar();
                StoveToast.showToast(c, S.getString(c, "profilesetting_ui_alert_error_networkerror"));
            }
        });
    }

    private StoveSingleClickListener onClickListener = new StoveSingleClickListener() {
        @Override
        public void onSingleClick(View v) {
            Context c = getActivity();
            // Back with edited text asks first: the leave button pops the back stack, and cancel
            // keeps the page.
            if (v == vBack && isChanged()) {
                new AlertDialog.Builder(c).setMessage(S.getString(c, "profilesetting_alert_notice_backkey"))
                        .setPositiveButton(S.getStringId(c, "profilesetting_alert_notice_backkey_button_out"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface d, int which) {
                                getFragmentManager().popBackStack();
                            }
                        }).setNegativeButton(S.getStringId(c, "profilesetting_alert_notice_backkey_button_cancel"), null).show();
            } else if (v == vBack) {
                getFragmentManager().popBackStack();
            } else if (v == vClose) {
                finish();
            } else if (v == btSave && etNickname.getText().toString().trim().length() < 2) {
                new AlertDialog.Builder(c).setMessage(S.getString(c, "profilesetting_alert_error_nicknameminword"))
                        .setPositiveButton(S.getStringId(c, "profilesetting_alert_error_nicknameminword_button_confirm"), null).show();
            } else if (v == btSave) {
                JsonObject entity = new JsonObject();
                entity.addProperty("nickname", etNickname.getText().toString().trim());
                // The status message is sent as typed, without trimming, and may be empty.
                entity.addProperty("status_message", etStatus.getText().toString());
                saveProfile(entity, new Runnable() {
                    @Override
                    public void run() {
                        // Leaves only after the server accepted the change; on failure the edits
                        // stay on screen.
                        getFragmentManager().popBackStack();
                    }
                });
            } else if (v == btModify) {
                dialog = new Dialog(c);
                dialog.setContentView(S.getLayoutId(c, "dialog_myring_setting_profile"));
                // The three dialog buttons share onClickListener. Their ids are built from the
                // prefix, so the layout must hold dialog_myring_setting_profile_camera, _picture
                // and _close.
                for (String id : new String[]{"camera", "picture", "close"}) {
                    dialog.findViewById(S.getIdsId(c, "dialog_myring_setting_profile_" + id)).setOnClickListener(onClickListener);
                }
                dialog.show();
            } else {
                // Only the dialog buttons reach this branch, since every other listened view
                // matched above. The close button just dismisses.
                dialog.dismiss();
                if (v.getId() == S.getIdsId(c, "dialog_myring_setting_profile_camera")) {
                    // With no output location given, the camera returns a small bitmap in the
                    // "data" extra, which onActivityResult reads.
                    startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_CAMERA);
                } else if (v.getId() == S.getIdsId(c, "dialog_myring_setting_profile_picture")) {
                    startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), REQUEST_PHOTO);
                }
            }
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled picks, a missing intent and unrelated request codes are ignored.
        if (resultCode != Activity.RESULT_OK || data == null || requestCode != REQUEST_CAMERA && requestCode != REQUEST_PHOTO) {
            return;
        }
        Bitmap bitmap = null;
        if (requestCode == REQUEST_CAMERA) {
            bitmap = (Bitmap) data.getExtras().get("data");
        } else {
            try {
                // Decodes the chosen image from its content URI; a missing file is logged and
                // leaves bitmap null.
                bitmap = BitmapFactory.decodeStream(getActivity().getContentResolver().openInputStream(data.getData()));
            } catch (FileNotFoundException e) {
                StoveLogger.e("MyRingSettingFragment", "No picture at " + data.getData());
            }
        }
        // A failed decode or an empty extra ends here without a request.
        if (bitmap == null) {
            return;
        }
        final Bitmap picture = bitmap;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Compressed as JPEG at quality 90, then Base64 encoded without line breaks so the string
        // fits in one JSON property.
        picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        JsonObject entity = new JsonObject();
        entity.addProperty("profile_img", Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP));
        saveProfile(entity, new Runnable() {
            @Override
            public void run() {
                // The new bitmap is shown only after the server accepted it. Then the
                // MyRingFragment registered under its class name is flagged with
                // setImageChange(true), and the cast expects that fragment to be present.
                ivPicture.setImageBitmap(picture);
                ((MyRingFragment) getFragmentManager().findFragmentByTag(MyRingFragment.class.getName())).setImageChange(true);
            }
        });
    }
}
