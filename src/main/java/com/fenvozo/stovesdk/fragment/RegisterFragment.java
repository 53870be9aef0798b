/*
 * Builds a sign-up screen in code: a white full-screen background holding a 660 by 660 scaled body
 * with back and close controls, an email field, two password fields, a confirm button and, for
 * account type 0, a button that leads to a list of other games. onAttach must run before
 * onCreateView, because every view is built from the Activity it stores. All three fields report
 * to one shared callback, which enables confirm only when each field says it is checked. One click
 * listener handles every tap, and confirm passes the email, the first password, requestId and
 * middleCode to the inherited requestRegister.
 */
package com.fenvozo.stovesdk.fragment;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.fenvozo.messenger.listener.WorkResultListener;
import com.fenvozo.messenger.model.RosterModel;
import com.fenvozo.messenger.sdk.MessengerSDK;
import com.fenvozo.stovesdkcore.StoveConfig;
import com.fenvozo.stovesdkcore.data.Stove;
import com.fenvozo.stovesdkcore.fragment.StoveCoreFragment;
import com.fenvozo.stovesdkcore.utils.AnalysisWrapper;
import com.fenvozo.stovesdkcore.utils.S;
import com.fenvozo.stovesdkcore.utils.StoveLogger;
import com.fenvozo.stovesdkcore.utils.StoveUtils;
import com.fenvozo.stovesdkcore.view.ScalableLayout;
import com.fenvozo.stovesdkcore.view.StoveEditText;
import com.fenvozo.stovesdkcore.view.StoveSingleClickListener;

/**
 * Views are kept in fields so that the callback and click listener, which are created with the
 * fragment, can read them and match taps by identity once drawLayout has run.
 */
public class RegisterFragment extends StoveCoreFragment {
	private final String TAG = "RegisterFragment";
	
	private Context mContext;
	
	private ScrollView svOtherGame; 
	private Button btOtherGame, btConfirm;
	private StoveEditText etEmail, etPassword, etPasswordConfirm;
	private TextView tvGuide;
    /**
     * Sent along with the analysis event, the register request and the game list screen.
     */
    private String middleCode;
    /**
     * Stays null with the one-argument constructor, which makes drawLayout add the back control;
     * it is also passed to requestRegister.
     */
    private String requestId;
    private View vBack, vClose;
	
    /**
     * Guide tips are shown once per fragment: flagEmail covers the email field, and flagPassword
     * is shared by both password fields, so whichever of them gains focus first shows the password
     * tip and the other one never shows it.
     */
    private boolean flagEmail;
    private boolean flagPassword;


	public RegisterFragment(String middleCode) {
		this.middleCode = middleCode;
	}

    public RegisterFragment(String requestId, String middleCode) {
        this.middleCode = middleCode;
        this.requestId = requestId;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Every view is built with this context, so it must be set before onCreateView; onDestroy
        // clears it again.
        mContext = activity;
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		StoveLogger.d(TAG, "RegisterFragment onCreate()");
		
		FrameLayout flBaseLayout = new FrameLayout(mContext);
		
		layoutInit(flBaseLayout);
		
        // Reports step "32" for middleCode as a success each time the view is created.
        AnalysisWrapper.getInstance().send(getActivity(), AnalysisWrapper.FunnalCode.Main.code(middleCode, "32"), AnalysisWrapper.ResultCode.Success);

		return flBaseLayout;
	}
	
	private RelativeLayout drawLayout() {
		///////////////// Base ////////////////
		RelativeLayout rlBackground = new RelativeLayout(mContext);
		// Making the background clickable means taps outside the fields land here and hide the
		// keyboard.
		rlBackground.setClickable(true);
		rlBackground.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				StoveUtils.hideKeyboard(mContext, v);
			}
		});
		setHomeLayoutSize(rlBackground);
		rlBackground.setBackgroundColor(Color.WHITE);
		
		// Every position below is given in this 660 by 660 space, so the layout keeps its
		// proportions at any screen size.
		ScalableLayout slBody = new ScalableLayout(mContext, 660, 660);
		
        // The back control is added only when there is no requestId; otherwise vBack stays null
        // and the back branch in onSingleClick never matches.
        if(StoveUtils.isNull(requestId)) {
            ImageView ivBack = new ImageView(mContext);
            ivBack.setBackgroundResource(S.getDrawableId(mContext, "navi_back_def"));
            slBody.addView(ivBack, 25, 22, 30, 30);

            // An invisible 110 by 75 hit area over the 30 by 30 icon makes the target larger; taps
            // are matched against this view, not the icon.
            vBack = new View(mContext);
            vBack.setClickable(true);
            slBody.addView(vBack, 0, 0, 110, 75);
            vBack.setOnClickListener(onClickListener);
        }
		
		ImageView ivClose = new ImageView(mContext);
		ivClose.setBackgroundResource(S.getDrawableId(mContext, "navi_close_def"));
		slBody.addView(ivClose, 605, 22, 30, 30);
		
		// Same pattern as back: an invisible 110 by 75 area covers the right corner from 550 to
		// 660 around the close icon.
		vClose = new View(mContext);
		vClose.setClickable(true);
		slBody.addView(vClose, 550, 0, 110, 75);
		vClose.setOnClickListener(onClickListener);
		
		TextView tvTitle = new TextView(mContext);
        // The same account-type test decides below whether the other-game button exists.
        if(Stove.getAccountType() == 0) {
            tvTitle.setText(S.getString(mContext, "settingswitchregular_ui_label_pagetitle"));
        } else {
            tvTitle.setText(S.getString(mContext, "setting_ui_button_stoveconnect"));
        }
		tvTitle.setMaxLines(1);
		tvTitle.setSingleLine(true);
		tvTitle.setEllipsize(TextUtils.TruncateAt.END);
		tvTitle.setTextColor(Color.parseColor("#2e2e2e"));
		tvTitle.setGravity(Gravity.CENTER);
		slBody.addView(tvTitle, 100, 0, 460, 75);
		slBody.setScale_TextSize(tvTitle, 32);

		View vLine = new View(mContext);
		vLine.setBackgroundColor(Color.parseColor("#ec6e19"));
		slBody.addView(vLine, 0, 80, 660, 2);
		
		etEmail = new StoveEditText(mContext);
		// Type 0 marks this as the email field; every field shares editTextCallback, so any change
		// re-evaluates the confirm button.
		etEmail.setTypeAndCallback(0, editTextCallback);
		etEmail.setBackgroundResource(S.getDrawableId(mContext, "selector_edittext"));
		etEmail.setGravity(Gravity.CENTER_VERTICAL);
		etEmail.setPadding(40, 0, 40, 0);
		etEmail.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
		etEmail.setHint(S.getStringId(mContext, "settingswitchregular_ui_input_email"));
		etEmail.setTextColor(Color.parseColor("#2e2e2e"));
		etEmail.setSingleLine(true);
		etEmail.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_CLASS_TEXT);
		etEmail.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // Only the first focus shows the tip; it hides itself after 2000 ms. tvGuide is
                // assigned further down, but focus can only arrive once drawLayout has finished.
                if(!flagEmail && hasFocus) {
                    flagEmail = true;
                    tvGuide.setText(S.getString(mContext, "settingswitchregular_ui_layer_email"));
                    tvGuide.setVisibility(View.VISIBLE);
                    tvGuide.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            tvGuide.setVisibility(View.GONE);
                        }
                    }, 2000);
                }
            }
        });
		slBody.addView(etEmail, 50, 120, 560, 100);
		slBody.setScale_TextSize(etEmail, 31);

		etPassword = new StoveEditText(mContext);
        // The confirm field is created early so each password field can be given the other one,
        // for the pairing at 166 and 195.
        etPasswordConfirm = new StoveEditText(mContext);
        etPassword.setCallbackAndPassword(1, editTextCallback, etPasswordConfirm);
		etPassword.setBackgroundResource(S.getDrawableId(mContext, "selector_edittext"));
		etPassword.setGravity(Gravity.CENTER_VERTICAL);
		etPassword.setPadding(40, 0, 40, 0);
		etPassword.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
		etPassword.setHint(S.getStringId(mContext, "settingswitchregular_ui_input_password"));
		etPassword.setTextColor(Color.parseColor("#2e2e2e"));
		etPassword.setSingleLine(true);
        etPassword.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_URI);
		// The dots come from this transformation method rather than from the input type set just
		// above.
		etPassword.setTransformationMethod(new PasswordTransformationMethod());
		etPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if(!flagPassword && hasFocus) {
                    flagPassword = true;
					tvGuide.setText(S.getString(mContext, "settingswitchregular_ui_layer_password"));
					tvGuide.setVisibility(View.VISIBLE);
					tvGuide.postDelayed(new Runnable() {
						@Override
						public void run() {
							tvGuide.setVisibility(View.GONE);
						}
					}, 2000);
				}
			}
		});
		slBody.addView(etPassword, 50, 230, 560, 100);
		slBody.setScale_TextSize(etPassword, 31);

		// Type 2, paired back to etPassword, so the two password fields reference each other.
		etPasswordConfirm.setCallbackAndPassword(2, editTextCallback, etPassword);
		etPasswordConfirm.setBackgroundResource(S.getDrawableId(mContext, "selector_edittext"));
		etPasswordConfirm.setGravity(Gravity.CENTER_VERTICAL);
		etPasswordConfirm.setPadding(40, 0, 40, 0);
		etPasswordConfirm.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
		etPasswordConfirm.setHint(S.getStringId(mContext, "settingswitchregular_ui_input_passwordretype"));
		etPasswordConfirm.setTextColor(Color.parseColor("#2e2e2e"));
        etPasswordConfirm.setSingleLine(true);
		etPasswordConfirm.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_URI);
		etPasswordConfirm.setTransformationMethod(new PasswordTransformationMethod());
		etPasswordConfirm.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if(!flagPassword && hasFocus) {
                    flagPassword = true;
					tvGuide.setText(S.getString(mContext, "settingswitchregular_ui_layer_password"));
					tvGuide.setVisibility(View.VISIBLE);
					tvGuide.postDelayed(new Runnable() {
						@Override
						public void run() {
							tvGuide.setVisibility(View.GONE);
						}
					}, 2000);
				}
			}
		});
		slBody.addView(etPasswordConfirm, 50, 340, 560, 100);
		slBody.setScale_TextSize(etPasswordConfirm, 31);

		btConfirm = new Button(mContext);
		btConfirm.setBackgroundResource(S.getDrawableId(mContext, "selector_common_button"));
		btConfirm.setText(S.getStringId(mContext, "settingswitchregular_ui_button_confirm"));
		btConfirm.setGravity(Gravity.CENTER);
		btConfirm.setTextColor(Color.WHITE);
		// Confirm starts dimmed to 0.2 alpha and disabled; only onChecked turns it on.
		StoveUtils.setAlpha(btConfirm, 0.2f);
		btConfirm.setEnabled(false);
		btConfirm.setOnClickListener(onClickListener);
		slBody.addView(btConfirm, 50, 450, 560, 100);
		slBody.setScale_TextSize(btConfirm, 34);

        // For other account types btOtherGame stays null, so its branch in onSingleClick never
        // matches.
        if(Stove.getAccountType() == 0) {
			btOtherGame = new Button(mContext);
			btOtherGame.setBackgroundDrawable(null);
			btOtherGame.setText(S.getStringId(mContext, "settingswitchregular_ui_button_anthergame"));
			btOtherGame.setTextColor(S.getColorStateList(mContext, "selector_text"));
			btOtherGame.setGravity(Gravity.CENTER);
			btOtherGame.setOnClickListener(onClickListener);
			slBody.addView(btOtherGame, 0, 570, 660, 80);
			slBody.setScale_TextSize(btOtherGame, 31);
		}

		// Added last, so it draws above the title area it overlaps at 0 to 100.
		tvGuide = new TextView(getActivity());
		tvGuide.setPadding(45, 15, 45, 15);
		tvGuide.setBackgroundResource(S.getDrawableId(getActivity(), "layer_popup_bg_b90"));
		tvGuide.setTextColor(Color.WHITE);
		tvGuide.setGravity(Gravity.CENTER);
		tvGuide.setVisibility(View.GONE);
        slBody.addView(tvGuide, 0, 0, 660, 100);
        slBody.setScale_TextSize(tvGuide, 25);


		rlBackground.addView(slBody);
		
		
		return rlBackground;
	}
	
	private void layoutInit(FrameLayout v) {
		v.addView(drawLayout());
	}
	
	public boolean isShownOtherGameView() {
		// svOtherGame is never assigned: btOtherGame opens the other-game list as a screen of its
		// own. So this screen never shows it here and the answer is false.
		return svOtherGame != null && svOtherGame.isShown();
	}
	
	@Override
	public void onDestroy() {
		// The keyboard is hidden before mContext is cleared, because the call needs the context.
		StoveUtils.hideKeyboard(mContext, etEmail);
		mContext = null;
	    super.onDestroy();
	}

	private StoveEditText.StoveEditTextCallback editTextCallback = new StoveEditText.StoveEditTextCallback() {

        @Override
        public void onChecked() {
            // Returns early while any of the four views is still unassigned, for example if a
            // field reports during drawLayout before btConfirm exists.
            if (btConfirm == null || etEmail == null || etPassword == null || etPasswordConfirm == null)
                return;

            // All three must be checked: with the email and password checked but the retyped
            // password not, the button goes back to 0.2 alpha and is disabled.
            if (etEmail.isChecked() && etPassword.isChecked() && etPasswordConfirm.isChecked()) {
                StoveUtils.setAlpha(btConfirm, 1f);
                btConfirm.setEnabled(true);
            } else {
                StoveUtils.setAlpha(btConfirm, 0.2f);
                btConfirm.setEnabled(false);
            }
        }
    };

    private StoveSingleClickListener onClickListener = new StoveSingleClickListener() {

        @Override
        public void onSingleClick(View view) {
            // Taps are matched by reference against the stored views; a view that was never
            // created is null and matches nothing.
            if (view == vBack) {
                ((Activity) mContext).onBackPressed();
            } else if (view == vClose) {
                finish();
            } else if (view == btOtherGame) {
                // With the messenger flag off, the other-game tap does nothing.
                if (StoveConfig.STOVE_FLAG_MESSENGER_USE) {
                    MessengerSDK.getInstance().searchMember(mContext, String.valueOf(Stove.getMemberNo()), new WorkResultListener<RosterModel>() {
                        @Override
                        public void onResult(RosterModel rosterModel) {
                            // The result can arrive after onDestroy has cleared mContext; the
                            // screen change is then skipped. Otherwise the container shows a
                            // GameListFragment with step code "33", tagged with this class's name.
                            if(mContext != null) {
                                replaceFragment(S.getIdsId(mContext, "palmple_container"), new GameListFragment(true, S.getString(mContext, "switchregulargame_ui_label_pagetitle"),
                                        rosterModel.getGameInfoList(), middleCode, "33"), RegisterFragment.class.getName());
                            }
                        }

                        // On failure nothing happens and the screen stays as it is.
                        @Override
                        public void onFail(int code, String errorMessage) {
                        }
                    });
                }
            // 스토브 이메일 가입요청
            } else if (view == btConfirm) {
                // Only the first password is sent; the retyped one matters only through the
                // checked state that enabled the button.
                requestRegister(mContext, requestId, Stove.getAccountType(), 1, etEmail.getText().toString(), etPassword.getText().toString(), middleCode);
            }
        }
    };

}
