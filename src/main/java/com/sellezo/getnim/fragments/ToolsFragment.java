/*
 * Shows the coin's price and 24-hour change, and converts a typed amount into a chosen currency,
 * refreshing rates from a stats endpoint every minute. initViews wires the amount field and two
 * spinners, then starts a Timer whose task calls fetchNetworkData. Each response rebuilds mPrices
 * and mChanges, refills both spinners and restores their selections. Typing sets mAmount and
 * picking in the converter spinner sets mPrice; both redraw the converted text, while picking in
 * the changes spinner redraws price and change from the maps. onDestroyView cancels the timer and
 * stops the request queue.
 */
package com.sellezo.getnim.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.getnimapp.getnim.R;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.TreeSet;

import org.json.JSONException;
import org.json.JSONObject;

public class ToolsFragment extends Fragment {
    public static final String TAG = ToolsFragment.class.getSimpleName();
    /**
     * Rate of the currency picked in the converter spinner, copied from mPrices on selection and
     * multiplied by mAmount in updateConverted.
     */
    float mPrice;
    /**
     * Amount typed by the user; 0 while the field is empty or not a number.
     */
    float mAmount;
    float mChange;
    EditText mAmountView;
    TextView mPriceView;
    TextView mChangeView;
    TextView mConvertedView;
    Spinner mConverterSpinner;
    Spinner mChangesSpinner;
    /**
     * Upper-case currency code to rate, replaced wholesale on every parsed response; being a
     * TreeMap, its keys and so the spinner entries come out in alphabetical order.
     */
    Map<String, Float> mPrices;
    /**
     * Upper-case currency code to 24-hour percent change; replaced only when a response carries
     * the percent_change_24h object.
     */
    Map<String, Float> mChanges;
    Timer mTimer;
    RequestQueue mQueue;
    /**
     * Milliseconds between fetches, one minute.
     */
    final int REFRESH_INTERVAL = 60000;

    public ToolsFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_tools, container, false);
        initViews(view);
        return view;
    }


    /**
     * Runs from onCreateView, so each view recreation starts a new timer and queue. The spinners
     * start with empty adapters and stay hidden until the first fetch fills them.
     */
    private void initViews(View view) {
        mPrice = 0;
        mAmount = 0;
        mChange = 0;
        mAmountView = view.findViewById(R.id.amount);
        mAmountView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                return;
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try {
                    // Reads the whole field text. Any parse failure, including an empty field,
                    // counts as 0, e.g. "2.5" gives 2.5 and "abc" gives 0.
                    mAmount = Float.parseFloat(mAmountView.getText().toString());
                } catch (Exception e) {
                    mAmount = 0;
                }
                // Recomputes the converted text on every keystroke.
                updateConverted();
            }

            public void afterTextChanged(Editable s) {
                return;
            }

        });
        mPriceView = view.findViewById(R.id.price);
        mChangeView = view.findViewById(R.id.change);
        mConvertedView = view.findViewById(R.id.converted);
        mConverterSpinner = view.findViewById(R.id.converter_spinner);
        mPrices = new TreeMap<>();
        // mPrices is still empty here, so the adapter starts with no items until fetchNetworkData
        // replaces it.
        ArrayAdapter<String> converterSpinnerAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_dropdown_item, mPrices.keySet().toArray(new String[mPrices.size()]));
        mConverterSpinner.setAdapter(converterSpinnerAdapter);
        mConverterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String selectedSymbol = (String) parent.getItemAtPosition(position);
                // The displayed code is a key of mPrices, because the adapter was built from those
                // keys.
                mPrice = mPrices.get(selectedSymbol);
                updateConverted();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                mPrice = 0;
            }
        });
        mChangesSpinner = view.findViewById(R.id.changes_spinner);
        mChanges = new TreeMap<>();
        ArrayAdapter<String> changeSpinnerAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_dropdown_item, mChanges.keySet().toArray(new String[mChanges.size()]));
        mChangesSpinner.setAdapter(changeSpinnerAdapter);
        mChangesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String selectedSymbol = (String) parent.getItemAtPosition(position);
                // Keeps mChange in step; updateStats reads price and change straight from the
                // maps.
                mChange = mChanges.get(selectedSymbol);
                updateStats();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                mChange = 0;
            }
        });
        Button websiteButton = view.findViewById(R.id.website_button);
        websiteButton.setOnClickListener((View button) -> {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(getString(R.string.url_website)));
                startActivity(intent);
        });

        // GONE doubles as the "no data shown yet" marker that fetchNetworkData checks before
        // preselecting USD.
        mChangesSpinner.setVisibility(View.GONE);
        mConverterSpinner.setVisibility(View.GONE);
        // The first fetch runs at once (delay 0), then once every REFRESH_INTERVAL. TimerTask runs
        // on the timer's own thread, not the main thread. Both end with the view.
        mQueue = Volley.newRequestQueue(getActivity());
        mTimer = new Timer();
        mTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // Runs on the timer thread but only builds and enqueues the request; Volley calls
                // the listener on the main thread, where the views are touched.
                fetchNetworkData();
            }
        }, 0, REFRESH_INTERVAL);
    }

    private void fetchNetworkData() {
        // Skips the fetch when the fragment has no activity, since a timer tick can fall after it
        // leaves its activity.
        if (getActivity() == null) {
            return;
        }
        JsonObjectRequest jsObjRequest = new JsonObjectRequest
                (Request.Method.GET, System.getProperty("getnim.stats.url", "https://api.sushipool.com/api/v1/stats/network"), null, (JSONObject response) -> {
                    // The response may arrive after the activity is finishing or destroyed;
                    // nothing is updated then.
                    if (getActivity() == null || getActivity().isFinishing() || getActivity().isDestroyed()) {
                        return;
                    }
                    try {
                        JSONObject prices = response.getJSONObject("price");
                        Iterator<String> priceIter = prices.keys();
                        String selectedConverterItem = null;
                        String selectedChangeItem = null;
                        // Remembers the current selections before the adapters are swapped, so the
                        // same currency can be reselected after the refresh.
                        if (mPrices.size() > 0) {
                            selectedConverterItem = (String) mConverterSpinner.getSelectedItem();
                        }
                        if (mChanges.size() > 0) {
                            selectedChangeItem = (String) mChangesSpinner.getSelectedItem();
                        }
                        mPrices = new TreeMap<>();
                        while (priceIter.hasNext()) {
                            final String key = priceIter.next();
                            // Only three-letter keys count as rates, e.g. "usd" is stored as USD;
                            // of the other keys only the nested percent_change_24h object is read.
                            if (key.length() == 3) {
                                final float price = (float) prices.getDouble(key);
                                mPrices.put(key.toUpperCase(), price);
                            } else if (key.equals("percent_change_24h")) {
                                JSONObject changes = prices.getJSONObject("percent_change_24h");
                                Iterator<String> changeIter = changes.keys();
                                // A fresh map is built only when this key appears, so a response
                                // without it keeps the previous changes.
                                mChanges = new TreeMap<>();
                                while (changeIter.hasNext()) {
                                    final String currency = changeIter.next();
                                    final float change = (float) changes.getDouble(currency);
                                    mChanges.put(currency.toUpperCase(), change);
                                }
                            }
                        }

                        String[] allKeys = mPrices.keySet().toArray(new String[mPrices.size()]);

                        // populate data for spinner "converter":
                        ArrayAdapter<String> converterSpinnerAdapter = new ArrayAdapter<>(getActivity(),
                                android.R.layout.simple_spinner_dropdown_item, allKeys);
                        mConverterSpinner.setAdapter(converterSpinnerAdapter);
                        if (mPrices.size() > 0) {
                            // On the first filled response USD is preselected and the spinner
                            // shown. Afterwards the remembered code is found by position in the
                            // new keys, e.g. [BTC, EUR, USD] with EUR remembered selects index 1.
                            if (mConverterSpinner.getVisibility() == View.GONE) {  // first time we see data
                                int index_usd = Arrays.asList(allKeys).indexOf("USD");
                                mConverterSpinner.setSelection(index_usd);  // This preselects "USD" on first start
                                mConverterSpinner.setVisibility(View.VISIBLE);
                            } else if (selectedConverterItem != null) {
                                int index = Arrays.asList(allKeys).indexOf(selectedConverterItem);
                                mConverterSpinner.setSelection(index);
                            }
                        } else {
                            // Hiding the spinner again makes the next filled response count as a
                            // first one, which reselects USD.
                            mConverterSpinner.setVisibility(View.GONE);
                        }
                        // populate data for spinner "changes", with the symbols that have both:
                        Set<String> symbolsWithChanges = new TreeSet<>(mPrices.keySet());
                        symbolsWithChanges.retainAll(mChanges.keySet());
                        String[] changeKeys = symbolsWithChanges.toArray(new String[symbolsWithChanges.size()]);
                        ArrayAdapter<String> changesSpinnerAdapter = new ArrayAdapter<>(getActivity(),
                                android.R.layout.simple_spinner_dropdown_item, changeKeys);
                        mChangesSpinner.setAdapter(changesSpinnerAdapter);
                        // Visibility follows mChanges, while the listed entries come from the
                        // intersection.
                        if (mChanges.size() > 0) {
                            if (mChangesSpinner.getVisibility() == View.GONE) {
                                int index_usd = Arrays.asList(changeKeys).indexOf("USD");
                                mChangesSpinner.setSelection(index_usd);
                                mChangesSpinner.setVisibility(View.VISIBLE);
                            } else if (selectedChangeItem != null) {
                                int index = Arrays.asList(changeKeys).indexOf(selectedChangeItem);
                                mChangesSpinner.setSelection(index);
                            }
                        } else {
                            mChangesSpinner.setVisibility(View.GONE);
                        }

                    } catch (JSONException e) {
                        // On a JSON error the stack trace is printed and the remaining steps of
                        // this update are skipped.
                        e.printStackTrace();
                    }
                }, (VolleyError error) -> {
                    // TODO: Handle error
                });
        // Requests go through the queue created in initViews, which onDestroyView stops.
        mQueue.add(jsObjRequest);
    }

    /**
     * Formats the product with eight decimals and the selected code, e.g. rate 0.5 and amount 3
     * give "1.50000000 USD"; with nothing selected the text is cleared.
     */
    private void updateConverted() {
        Object selectedItem = mConverterSpinner.getSelectedItem();
        if (selectedItem != null) {
            String selectedCurrency = selectedItem.toString();
            String result = String.format("%.8f", (mPrice * mAmount)) + " " + selectedCurrency;
            mConvertedView.setText(result);
        } else {
            mConvertedView.setText("");
        }
    }

    /**
     * Looks the selected code up in both maps, e.g. price 0.25 and change 1.5 show "0.25000000
     * USD" and "1.50%" (%% prints a literal percent sign).
     */
    private void updateStats() {
        Object selectedItem = mChangesSpinner.getSelectedItem();
        if (selectedItem != null) {
            String selectedCurrency = selectedItem.toString();
            float price = mPrices.get(selectedCurrency);
            String priceText = String.format("%.8f %s", price, selectedCurrency);
            mPriceView.setText(priceText);
            float change = mChanges.get(selectedCurrency);
            String changeText = String.format("%.2f%%", change);
            mChangeView.setText(changeText);
        } else {
            mPriceView.setText("");
            mChangeView.setText("");
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Ends the periodic fetches and stops the queue, matching the pair that initViews starts
        // each time the view is created.
        mTimer.cancel();
        mQueue.stop();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
