/*
 * Settings screen for a streaming setup, built as a fragment. In onCreate it reads the stored
 * server URL, portrait and landscape resolutions, bitrate, local-saving flag and server-auth flag
 * from PersistedPreferences, and builds the two resolution lists. onCreateView then binds the
 * views, fills them and wires listeners. Most user changes are sent to the host activity through
 * ISettings and shown in this fragment's views. The url field is shared by the URL dialog, the
 * credential dialog and the stream_to_twitch toggles; each rewrites it and then refreshes the
 * labels, and each toggle is a pair of check and close icons with only one visible.
 */
package com.quabetia.broadcastme.main.streaming.menuFragments.settings;

import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.quabetia.broadcastme.OnBackPressed;
import com.quabetia.broadcastme.R;
import com.quabetia.broadcastme.controlls.IButtonsEnable;
import com.quabetia.broadcastme.util.PersistedPreferences;
import com.quabetia.broadcastme.util.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;

public class SettingsFragment extends Fragment implements OnBackPressed {

    /**
     * Host activity, cast in onCreate; setting changes below are reported through it, and
     * listeners that use it are wired only after onCreate has set it.
     */
    private ISettings settings;

    /**
     * Label for the current server URL; rewritten from the url field after each change to it.
     */
    @BindView(R.id.server_url_value)
    TextView serverUrlValue;

    @BindView(R.id.bitrate_edit_text)
    EditText bitRateEditText;

    @BindView(R.id.resolution_text)
    TextView resolutionText;

    @BindView(R.id.resolution_landscape_text)
    TextView resolutionLandscapeText;


    @BindView(R.id.save_video_locally_path)
    TextView saveVideoLocallyPath;

    @BindView(R.id.save_video_locally_check)
    ImageView saveVideoLocallyCheck;

    @BindView(R.id.save_video_locally_close)
    ImageView saveVideoLocallyClose;

    @BindView(R.id.use_server_auth_close)
    ImageView useServerAuthClose;

    @BindView(R.id.use_server_auth_check)
    ImageView useServerAuthCheck;

    @BindView(R.id.stream_to_twitch_close)
    ImageView streamToTwitchClose;

    @BindView(R.id.stream_to_twitch_check)
    ImageView streamToTwitchCheck;

    @BindView(R.id.set_server_url_row)
    TableRow setServerUrlRow;

    @BindView(R.id.save_video_locally)
    TextView saveVideoLocallyTextView;

    @BindView(R.id.stream_to_twitch)
    TextView streamToTwitchTextView;

    @BindView(R.id.server_url)
    TextView serverUrl;

    @BindView(R.id.edit_url)
    TextView editUrlButton;

    @BindView(R.id.use_server_auth_url)
    TextView useServerAuthUrl;

    @BindView(R.id.use_server_auth_url_row)
    TableRow useServerAuthUrlRow;

    @BindView(R.id.use_server_auth)
    TextView useServerAuthTextView;

    @BindView(R.id.server_auth_separator)
    View serverAuthSeparator;


    private String url;
    /**
     * Chosen resolutions as "WxH" strings, for example "640x480", which is the default when
     * nothing is stored.
     */
    private String resolution;
    private String landscapeResolution;
    private Boolean saveLocally;
    private Boolean useServerAuth;
    /**
     * Bitrate as stored, shown in bitRateEditText; its default of 500 is the lowest value
     * isValidBitRate accepts.
     */
    private int bitRate;
    /**
     * Choices for the two resolution dialogs, filled and sorted in onCreate from stored string
     * sets; they stay empty when no set is stored.
     */
    private List<String> resolutions = new ArrayList<>();

    private List<String> landscapeResolutions = new ArrayList<>();


    /**
     * Controls fragment looked up in onCreateView; used only by onBackPressed.
     */
    private IButtonsEnable buttonsEnable;

    /**
     * Empty public constructor, which the framework needs in order to recreate the fragment.
     */
    public SettingsFragment(){}

    /**
     * Shows a dialog with no title that lists landscapeResolutions. Tapping an entry such as
     * "1280x720" splits it on 'x' into 1280 and 720, passes them to setNewLandscapeResolution,
     * updates the field and label, and closes the dialog. Closing the dialog without a pick
     * changes nothing.
     */
    private void showLandscapeResolutionDialog() {
        final Dialog dialog = new Dialog(getActivity());
        // Transparent window background, so only the custom layout's own drawing shows.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.resolution_allert_dialog);
        ListView modeList = dialog.findViewById(R.id.resolution_list_view);
        ArrayAdapter<String> modeAdapter = new ArrayAdapter<String>(getActivity(), R.layout.item_resolution_list, R.id.resolution_text, landscapeResolutions);
        modeList.setAdapter(modeAdapter);
        modeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes the same list the adapter displays, so it maps directly to the
                // tapped entry.
                String selectedResolution = landscapeResolutions.get(position);
                String[] landscapeRes = selectedResolution.split("x");
                landscapeResolution = selectedResolution;
                settings.setNewLandscapeResolution(Integer.parseInt(landscapeRes[0]), Integer.parseInt(landscapeRes[1]));
                resolutionLandscapeText.setText(landscapeResolution);
                dialog.dismiss();
            }
        });

        dialog.show();

    }

    /**
     * Portrait counterpart of showLandscapeResolutionDialog: same dialog layout, but it uses the
     * resolutions list and setNewResolution.
     */
    private void showResolutionDialog() {
        final Dialog dialog = new Dialog(getActivity());
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.resolution_allert_dialog);
        ListView modeList = dialog.findViewById(R.id.resolution_list_view);
        ArrayAdapter<String> modeAdapter = new ArrayAdapter<String>(getActivity(), R.layout.item_resolution_list, R.id.resolution_text, resolutions);
        modeList.setAdapter(modeAdapter);
        modeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String selectedResolution = resolutions.get(position);
                // Parsed the same way as the landscape entries.
                String[] portraitRes = selectedResolution.split("x");
                resolution = selectedResolution;
                settings.setNewResolution(Integer.parseInt(portraitRes[0]), Integer.parseInt(portraitRes[1]));
                resolutionText.setText(resolution);
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Edits the server URL in a dialog prefilled with url. OK accepts only text that
     * Util.isValidRtmpUrl accepts; it then closes the dialog, passes the text to settings.setUrl,
     * and updates the field and label. Invalid text shows a toast and keeps the dialog open, and
     * Cancel leaves everything unchanged.
     */
    private void showUrlDialog() {
        final Dialog dialog = new Dialog(getActivity());
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.url_alert_dialog);
        final EditText urlEditText = dialog.findViewById(R.id.url_edi_text);
        urlEditText.setText(url);
        final Button okButton = dialog.findViewById(R.id.dialog_ok_button);
        final Button cancelButton = dialog.findViewById(R.id.alert_cancel);
        urlEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Pressing Enter does what the OK button does, its isValidRtmpUrl check included.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    okButton.performClick();
                    // Returning true consumes the Enter key, so the EditText does not handle it as
                    // well.
                    return true;
                }
                return false;
            }
        });

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every step below is gated on this check; nothing is passed on until the text
                // passes.
                if (Util.isValidRtmpUrl(String.valueOf(urlEditText.getText()))) {

                    dialog.dismiss();
                    settings.setUrl(String.valueOf(urlEditText.getText()));
                    url = String.valueOf(urlEditText.getText());
                    Util.hideSoftKeyboard(getActivity());
                    serverUrlValue.setText(url);
                } else {
                    Toast.makeText(getActivity(), "Please enter a valid Url!", Toast.LENGTH_SHORT).show();
                }
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Loads stored values into the fields, with these defaults when a key is missing: empty URL,
     * "640x480" for both resolutions, bitrate 500, local saving on, server auth off. It must run
     * before onCreateView, which reads these fields.
     */
    private void loadPreferences() {
        url = PersistedPreferences.getInstance().getStringValue(getActivity(), "url", "");
        resolution = PersistedPreferences.getInstance().getStringValue(getActivity(), "last_resolution", "640x480");
        landscapeResolution = PersistedPreferences.getInstance().getStringValue(getActivity(), "last_landscape_resolution", "640x480");
        bitRate = PersistedPreferences.getInstance().getIntegerValue(getActivity(), "bitrate", 500);
        saveLocally = PersistedPreferences.getInstance().getBooleanValue(getActivity(), "save_locally", true);
        useServerAuth = PersistedPreferences.getInstance().getBooleanValue(getActivity(), "use_server_auth", false);
    }

    /**
     * Copies the stored resolution sets into the lists and sorts them by numeric width, because a
     * Set gives no order. Example: {"1920x1080", "640x480", "1280x720"} becomes 640x480, 1280x720,
     * 1920x1080, whereas a plain string sort would put both wider entries before "640x480".
     * Entries with equal width keep their relative order, since Collections.sort is stable.
     */
    private void loadResolutionSets() {


        // The null default marks that no set is stored; the list then stays empty and the dialog
        // offers no choices.
        Set<String> resolutionSet = PersistedPreferences.getInstance().getStringSetValues(getActivity(), "resolution_set", null);
        if (resolutionSet != null) {
            resolutions.addAll(resolutionSet);
            Collections.sort(resolutions, new Comparator<String>() {
                @Override
                public int compare(String o1, String o2) {
                    String[] splittedString1 = o1.split("x");
                    String[] splittedString2 = o2.split("x");
                    // Only the part before 'x' is compared, and heights are ignored. That part
                    // must be an integer, or Integer.valueOf throws NumberFormatException.
                    Integer w1 = Integer.valueOf(splittedString1[0]);
                    Integer w2 = Integer.valueOf(splittedString2[0]);
                    return w1.compareTo(w2);
                }
            });
        }

        // Landscape list, built and sorted the same way as the portrait list above.
        Set<String> landscapeResolutionSet = PersistedPreferences.getInstance().getStringSetValues(getActivity(), "resolution_landscape_set", null);
        if (landscapeResolutionSet != null) {
            landscapeResolutions.addAll(landscapeResolutionSet);
            Collections.sort(landscapeResolutions, new Comparator<String>() {
                @Override
                public int compare(String o1, String o2) {
                    String[] splittedString1 = o1.split("x");
                    String[] splittedString2 = o2.split("x");
                    Integer w1 = Integer.valueOf(splittedString1[0]);
                    Integer w2 = Integer.valueOf(splittedString2[0]);
                    return w1.compareTo(w2);
                }
            });
        }

    }




    /**
     * Shows the current bitrate and applies a new one only on a key-down Enter. Example: "2500"
     * passes isValidBitRate and goes to setNewBitRate; "5000" or "abc" shows a toast and is not
     * applied.
     */
    private void setupBitRateInput() {
        bitRateEditText.setText(String.valueOf(bitRate));
        bitRateEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // If the event is a key-down event on the "enter" button
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    // Perform action on key press
                    int value;
                    try {
                        value = Integer.parseInt(String.valueOf(bitRateEditText.getText()));
                    } catch (NumberFormatException e) {
                        // Empty, or too long for an int: refused below like any value out of range.
                        value = 0;
                    }
                    if (isValidBitRate(value)) {
                        // The text already parsed without error above, so this parse gives the
                        // same value.
                        settings.setNewBitRate(Integer.parseInt(String.valueOf(bitRateEditText.getText())));
                        Util.hideSoftKeyboard(getActivity());
                    }
                    // Enter is consumed whether or not the value was accepted.
                    return true;


                }
                return false;
            }
        });
    }

    /**
     * The two resolution labels act as buttons, each opening its own dialog.
     */
    private void setupResolutionClickListeners() {

        resolutionText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showResolutionDialog();
            }
        });

        resolutionLandscapeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showLandscapeResolutionDialog();
            }
        });
    }




    /**
     * Sets the icons from saveLocally. When it is on, the path label shows
     * Util.getAppVideoFileName and the check icon is visible; tapping it turns saving off. When it
     * is off, only the close icon is visible; tapping it turns saving on.
     */
    private void updateSaveLocallyView() {
        if (saveLocally == true) {
            saveVideoLocallyPath.setVisibility(View.VISIBLE);
            saveVideoLocallyPath.setText(Util.getAppVideoFileName(getActivity()));
            saveVideoLocallyCheck.setVisibility(View.VISIBLE);
            saveVideoLocallyClose.setVisibility(View.GONE);
        } else {
            saveVideoLocallyPath.setVisibility(View.GONE);
            saveVideoLocallyCheck.setVisibility(View.GONE);
            saveVideoLocallyClose.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Puts the server URL controls in one of two states. With auth on, the credential row shows
     * url with its credentials, and the plain URL row and edit button are grayed and made
     * unclickable, so tapping them does nothing. With auth off, that row is hidden and the URL
     * controls are white and clickable again. The two labels at the end are made visible in both
     * states.
     */
    private void updateServerAuthView() {
        if (useServerAuth == true) {
            useServerAuthUrlRow.setVisibility(View.VISIBLE);

            useServerAuthClose.setVisibility(View.GONE);
            useServerAuthCheck.setVisibility(View.VISIBLE);

            setServerUrlRow.setClickable(false);


            serverUrl.setTextColor(getActivity().getResources().getColor(R.color.grayEditText));
            serverUrlValue.setTextColor(getActivity().getResources().getColor(R.color.grayEditText));
            editUrlButton.setTextColor(getActivity().getResources().getColor(R.color.grayEditText));

            editUrlButton.setClickable(false);

            useServerAuthUrl.setText(url);

        } else {
            useServerAuthUrlRow.setVisibility(View.GONE);

            useServerAuthClose.setVisibility(View.VISIBLE);
            useServerAuthCheck.setVisibility(View.GONE);

            setServerUrlRow.setClickable(true);
            serverUrl.setTextColor(Color.WHITE);
            serverUrlValue.setTextColor(Color.WHITE);
            editUrlButton.setTextColor(Color.WHITE);

            editUrlButton.setClickable(true);
        }

        useServerAuthTextView.setVisibility(View.VISIBLE);
        saveVideoLocallyTextView.setVisibility(View.VISIBLE);
    }

    /**
     * Enables the stream_to_twitch toggle only when a twitch_access_token is stored. Without one,
     * the close icon is tinted gray and both icons are unclickable, so a tap cannot reach
     * enableStreamToTwitch. With one, the tint is cleared and the stored stream_to_twitch flag
     * decides which icon shows.
     */
    private void updateTwitchView() {
        String accessToken = PersistedPreferences.getInstance().getStringValue(getActivity(), "twitch_access_token", null);
        if (accessToken != null) {
            streamToTwitchTextView.setTextColor(Color.WHITE);
            streamToTwitchClose.setColorFilter(null);
            streamToTwitchCheck.setClickable(true);
            streamToTwitchClose.setClickable(true);
            Boolean streamToTwitch = PersistedPreferences.getInstance().getBooleanValue(getActivity(), "stream_to_twitch", false);
            if (streamToTwitch == true) {
                streamToTwitchClose.setVisibility(View.GONE);
                streamToTwitchCheck.setVisibility(View.VISIBLE);
            } else {
                streamToTwitchClose.setVisibility(View.VISIBLE);
                streamToTwitchCheck.setVisibility(View.GONE);
            }
        } else {
            streamToTwitchTextView.setTextColor(getActivity().getResources().getColor(R.color.grayEditText));
            streamToTwitchClose.setColorFilter(getActivity().getResources().getColor(R.color.grayEditText), PorterDuff.Mode.SRC_IN);
            streamToTwitchClose.setVisibility(View.VISIBLE);
            streamToTwitchCheck.setVisibility(View.GONE);
            streamToTwitchCheck.setClickable(false);
            streamToTwitchClose.setClickable(false);
        }
    }

    /**
     * Turns local saving off: tells the host, then sets the same view state as the off branch of
     * updateSaveLocallyView.
     */
    @OnClick(R.id.save_video_locally_check)
    public void disableSaveVideoLocally() {
        settings.disableVideoLocally();
        saveVideoLocallyPath.setVisibility(View.GONE);
        saveVideoLocallyCheck.setVisibility(View.GONE);
        saveVideoLocallyClose.setVisibility(View.VISIBLE);
        Toast.makeText(getActivity(), "Your video will now not be saved locally", Toast.LENGTH_LONG).show();
    }

    /**
     * The flag is persisted before updateTwitchView because that method reads it back to pick the
     * icon. url then returns to the stored "url" preference, falling back to the value in memory.
     */
    @OnClick(R.id.stream_to_twitch_check)
    public void disableStreamToTwitch() {
        PersistedPreferences.getInstance().persistBoolean(getActivity(), "stream_to_twitch", false);
        updateTwitchView();
        settings.disableStreamToTwitch();
        url = PersistedPreferences.getInstance().getStringValue(getActivity(), "url", url);
        refreshServerUrlValue();
    }

    /**
     * Mirror of disableStreamToTwitch: persists the flag, updates the icons, tells the host, then
     * shows twitch_rtmp_url as the server URL if it is stored, and otherwise keeps the current
     * one. This method itself writes no URL preference.
     */
    @OnClick(R.id.stream_to_twitch_close)
    public void enableStreamToTwitch() {
        PersistedPreferences.getInstance().persistBoolean(getActivity(), "stream_to_twitch", true);
        updateTwitchView();
        settings.streamToTwitch();
        url = PersistedPreferences.getInstance().getStringValue(getActivity(), "twitch_rtmp_url", url);
        refreshServerUrlValue();
    }

    /**
     * Pops back-stack entries down to and including the one named "RTMP", then calls setUnchecked
     * on the controls fragment.
     */
    @Override
    public void onBackPressed() {
        getFragmentManager().popBackStack("RTMP", FragmentManager.POP_BACK_STACK_INCLUSIVE);
        buttonsEnable.setUnchecked(true, false, false);
    }

    /**
     * Runs before onCreateView, so the fields and lists are ready when the views are filled. The
     * host activity must implement ISettings, or the cast throws ClassCastException.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        settings = (ISettings) getActivity();
        loadPreferences();
        loadResolutionSets();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.settings_fragment, container, false);
        // Binding must come first, because every view field and the @OnClick handlers depend on
        // it.
        ButterKnife.bind(this, view);

        // Looked up by container id in the same fragment manager; the cast requires that fragment
        // to implement IButtonsEnable.
        buttonsEnable = (IButtonsEnable) getFragmentManager().findFragmentById(R.id.controlls);

        refreshServerUrlValue();
        setupBitRateInput();

        setupResolutionClickListeners();

        // Each update method reads either the fields loaded in onCreate or preferences directly.
        updateSaveLocallyView();
        updateServerAuthView();
        updateTwitchView();

        // An empty stored resolution leaves the layout's own text in place.
        if (!resolution.equals("")) {
            resolutionText.setText(resolution);
        }
        if (!landscapeResolution.equals("")) {
            resolutionLandscapeText.setText(landscapeResolution);
        }
        return view;
    }

    @OnClick(R.id.use_server_auth_check)
    public void setServerAuthCheckAction() {
        useServerAuth = false;
        updateServerAuthView();
        url = url.replaceAll("(rtmp:\\/\\/)(.*:.+?@)?", "rtmp://");
        settings.disableAuthUrl();
        settings.setUrl(url);
        serverUrlValue.setText(url);
    }

    /**
     * The close icon opens the same credential dialog as tapping the credential row.
     */
    @OnClick(R.id.use_server_auth_close)
    public void setServerAuthCloseAction() {
        setServerAuthentication();
    }

    @OnClick(R.id.use_server_auth_url_row)
    public void setServerAuthentication() {
        final Dialog dialog = new Dialog(getActivity());
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.server_auth_alert_dialog);
        final TextView urlTextView = dialog.findViewById(R.id.url_text_view);
        final EditText usernameEditText = dialog.findViewById(R.id.username_edit_text);
        final EditText passwordEditText = dialog.findViewById(R.id.password_edit_text);

        // This local shadows the field and is read from the persisted flag, so prefilling depends
        // on the stored value, not the in-memory one.
        boolean useServerAuth = PersistedPreferences.getInstance().getBooleanValue(getActivity(), "use_server_auth", false);

        if (useServerAuth) {
            int usernameStartPosition = url.indexOf("//") + 2;
            int usernameEndPosition = url.indexOf(":", usernameStartPosition);
            int passwordEndPosition = url.indexOf("@", usernameEndPosition);

            if (usernameStartPosition < usernameEndPosition && usernameEndPosition <= passwordEndPosition) {
                String username = url.substring(usernameStartPosition, usernameEndPosition);
                String password = url.substring(usernameEndPosition + 1, passwordEndPosition);
                usernameEditText.setText(username);
                passwordEditText.setText(password);
            }
        }

        // Shows the URL the credentials will be inserted into.
        urlTextView.setText(url);

        final Button yesButton = dialog.findViewById(R.id.yes_button);
        final Button cancelButton = dialog.findViewById(R.id.cancel_button);

        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Util.isNotEmpty(usernameEditText.getText().toString()) && Util.isNotEmpty(passwordEditText.getText().toString())) {
                    useServerAuthUrlRow.setVisibility(View.VISIBLE);
                    // Uses the same pattern as the disable path, so credentials that are already
                    // present are replaced, not duplicated. The username and password are inserted
                    // as typed (quoted only for replaceAll), so a ':' or '@' inside them changes how
                    // the stored URL splits later.
                    url = url.replaceAll("(rtmp:\\/\\/)(.*:.+?@)?", Matcher.quoteReplacement("rtmp://" + usernameEditText.getText() + ":" + passwordEditText.getText() + "@"));
                    useServerAuthUrl.setText(url);
                    urlTextView.setText(url);

                    dialog.dismiss();
                    settings.setAuthUrl(url);
                    // Qualified with SettingsFragment.this because the local useServerAuth above
                    // shadows the field; this sets the field that updateServerAuthView reads.
                    SettingsFragment.this.useServerAuth = true;
                    updateServerAuthView();



                } else {
                    usernameEditText.setTextColor(Color.RED);
                    passwordEditText.setTextColor(Color.RED);
                    usernameEditText.setHintTextColor(Color.RED);
                    passwordEditText.setHintTextColor(Color.RED);
                    Toast.makeText(getActivity(), "Fields must not be empty", Toast.LENGTH_SHORT).show();
                }

            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                updateServerAuthView();
            }
        });
        dialog.show();
    }


    /**
     * Turns local saving on: tells the host, then sets the same state as the on branch of
     * updateSaveLocallyView, including the file path.
     */
    @OnClick(R.id.save_video_locally_close)
    public void setupSaveVideoLocally() {
        settings.saveVideoLocally();
        saveVideoLocallyPath.setVisibility(View.VISIBLE);
        saveVideoLocallyPath.setText(Util.getAppVideoFileName(getActivity()));
        saveVideoLocallyCheck.setVisibility(View.VISIBLE);
        saveVideoLocallyClose.setVisibility(View.GONE);
        Toast.makeText(getActivity(), "Your video will be now saved locally", Toast.LENGTH_LONG).show();
    }

    /**
     * Accepts 500 through 4000 inclusive. Any other value, including the 0 used for text that does
     * not parse, shows a toast and returns false.
     */
    private boolean isValidBitRate(int value) {
        if (value >= 500 && value <= 4000) {
            return true;
        }
        Toast.makeText(getActivity(), "Value not supported! Must be between 500 and 4000!", Toast.LENGTH_SHORT).show();
        return false;
    }

    /**
     * Copies url to its label; the toggle paths and onCreateView call it after url may have
     * changed.
     */
    private void refreshServerUrlValue() {
        serverUrlValue.setText(url);
    }


    /**
     * Edit button for the plain URL; updateServerAuthView makes it unclickable while server auth
     * is on.
     */
    @OnClick(R.id.edit_url)
    public void setEditUrlButton() {
        showUrlDialog();
    }
}
