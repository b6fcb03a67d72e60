/*
 * Applies call-state messages from DialerFragment to its views on the handler's thread. Each
 * message carries a state code in what and optional text in obj. Text for any state other than
 * balance or contact is first shown in the error panel; the switch then sets the status text,
 * colour and light, or handles balance and contact data. hideError is a single shared runnable, so
 * a new error can cancel a hide still pending from an earlier one.
 */
package com.ralvavia.dialer.fragment;

import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;

import com.component.CallState;
import com.ralvavia.dialer.CallController;
import com.ralvavia.dialer.R;

final class StateMessageHandler extends Handler {
    final DialerFragment fragment;
    final Runnable hideError = new HideErrorRunnable(this);

    StateMessageHandler(final DialerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void handleMessage(final Message message) {
        super.handleMessage(message);

        final int code = message.what;
        // Holds the String given to onCallStateChanged, or null for the empty start-up message.
        final String data = (String) message.obj;

        if (data != null && !data.equals("")) {
            if (code != CallState.JBalanceReceived.getCode() && code != CallState.JContact.getCode()) {
                // A hide still pending for an earlier message would close this one early.
                removeCallbacks(hideError);
                fragment.errorText.setText(data);
                fragment.showErrorLayout();

                if (code == CallState.ERegistered.getCode()) {
                    // Only a Registered message hides its text on its own, after 5 s; other errors
                    // stay until a later state hides them.
                    postDelayed(hideError, 5 * 1000);
                }
            }
        }

        switch (CallState.fromCode(code)) {
            case EAccessPoint: {
                // Don't do anything here
                break;
            }
            case EAuthenticating: {
                fragment.stateText.setTextColor(fragment.getResources().getColor(R.color.dialer_fragment_text_primary));
                fragment.stateText.setText("Authenticating...");
                fragment.stateLight.setImageResource(R.drawable.offline);
                // Starting authentication wipes name, footer, balance, contact and number, and
                // closes any error.
                fragment.clearFields();
                fragment.hideErrorLayout();
                break;
            }
            case EAuthenticationError: {
                fragment.stateText.setTextColor(Color.RED);
                fragment.stateText.setText("Error");
                fragment.stateLight.setImageResource(R.drawable.offline);
                break;
            }
            case ERegistering: {
                fragment.stateText.setTextColor(fragment.getResources().getColor(R.color.dialer_fragment_text_primary));
                fragment.stateText.setText("Registering...");
                fragment.stateLight.setImageResource(R.drawable.waiting);
                fragment.hideErrorLayout();
                // Registering reloads the dialer name and restarts footer rotation.
                fragment.restoreDialerState();
                break;
            }
            case ERegistered: {
                fragment.stateText.setTextColor(fragment.getResources().getColor(R.color.dialer_fragment_text_primary));
                fragment.stateText.setText("Registered");
                fragment.stateLight.setImageResource(R.drawable.online);
                break;
            }
            case EUnregistered: {
                fragment.stateText.setTextColor(Color.RED);
                fragment.stateText.setText("Unregistered");
                fragment.stateLight.setImageResource(R.drawable.offline);
                break;
            }
            case EConnectionError: {
                fragment.stateText.setTextColor(Color.RED);
                fragment.stateText.setText("Unregistered");
                fragment.stateLight.setImageResource(R.drawable.offline);
                break;
            }
            case JBalanceReceived: {
                fragment.balanceText.setText("Balance: " + data);
                break;
            }
            case JContact: {
                if (data != null) {
                    // Example: "Ann-555" shows Ann and dials 555; "-555" dials with no name;
                    // "Ann-" splits into one piece because trailing empty strings are dropped, so
                    // only the cleared fields remain.
                    String contact[] = data.split("-");

                    fragment.contactText.setText("");
                    fragment.numberInput.getText().clear();

                    if (contact.length >= 2) {
                        if (!contact[0].equals("")) {
                            fragment.contactText.setText(contact[0]);
                        }

                        if (!contact[1].equals("")) {
                            fragment.numberInput.setText(contact[1]);

                            // Read back from the views, so the saved pair matches what is shown.
                            final String name = fragment.contactText.getText().toString();
                            final String number = fragment.numberInput.getText().toString();

                            // Save and dial
                            fragment.saveContact(name, number);
                            CallController.getInstance(fragment.getActivity()).dial(contact[1]);
                        }
                    }
                }
                break;
            }
            default: {
                CallController callController = CallController.getInstance(fragment.getActivity());
                // Registers the fragment for state callbacks, then reports a missing network as a
                // connection error, which returns through onCallStateChanged one second later.
                callController.setListener(fragment);

                ConnectivityManager cm = (ConnectivityManager) fragment.getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

                // A null active network counts as disconnected.
                final boolean isNetConnected = activeNetwork != null && activeNetwork.isConnected();

                if (!isNetConnected) {
                    fragment.onCallStateChanged(CallState.EConnectionError, "No Internet Connection");
                }
            }
        }
    }
}
