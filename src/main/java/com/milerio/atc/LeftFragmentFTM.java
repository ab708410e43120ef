package com.milerio.atc;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.milerio.atc.event.BaseFragment;
import com.milerio.atc.event.GetRFIDThread;
import com.milerio.atc.event.OnKeyDownListener;
import com.milerio.atc.event.OnKeyListener;
import com.milerio.atc.util.MLog;
import com.milerio.atc.util.ThreadUtil;
import com.milerio.atc.util.TransferHistorySyncHelper;
import com.uhf.base.UHFManager;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * The return or delivery workflow on the scan screen: scan tags, confirm the transfer details,
 * submit it to Supabase and the local history, then show the summary.
 */
public class LeftFragmentFTM extends BaseFragment implements OnKeyDownListener, OnKeyListener, GetRFIDThread.BackResult {

    /** The handheld's scan trigger, which StockActivity hands back to the barcode gun on exit. */
    static final int TRIGGER_KEYCODE = 260;
    private static final int STEP_SCAN = 0;
    private static final int STEP_CONFIRM = 1;
    private static final int STEP_COMPLETE = 2;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** Each EPC once, in the order read; the asset is null for a tag not in the rack table. */
    private final LinkedHashMap<String, RackDatabase.AssetRecord> scannedTags = new LinkedHashMap<>();
    private final List<RackDatabase.CustomerLocationInfo> locations = new ArrayList<>();
    private RackDatabase db;
    private boolean inbound;
    private boolean scanning;
    private int step = STEP_SCAN;

    private View scanStep;
    private View confirmStep;
    private View completeStep;
    private TextView tvScanCount;
    private ArrayAdapter<String> tagAdapter;
    private Button btnScanToggle;
    private EditText etDeliveryNo;
    private Spinner spLocation;
    private EditText etVehicle;
    private EditText etDriver;
    private EditText etRemark;
    private TextView tvConfirmAssets;
    private Button btnSubmit;
    private TextView tvCompleteSummary;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_left_ftm, container, false);
        db = new RackDatabase(requireContext());
        inbound = !SelectMainActivity.WORKFLOW_DELIVERY.equals(
                getArguments() != null ? getArguments().getString(SelectMainActivity.EXTRA_WORKFLOW_TYPE) : null);

        scanStep = v.findViewById(R.id.scanStep);
        confirmStep = v.findViewById(R.id.confirmStep);
        completeStep = v.findViewById(R.id.completeStep);
        tvScanCount = v.findViewById(R.id.tvScanCount);
        tagAdapter = new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1, new ArrayList<String>());
        ((ListView) v.findViewById(R.id.lvScanTags)).setAdapter(tagAdapter);
        btnScanToggle = v.findViewById(R.id.btnScanToggle);
        etDeliveryNo = v.findViewById(R.id.etDeliveryNo);
        spLocation = v.findViewById(R.id.spLocation);
        etVehicle = v.findViewById(R.id.etVehicle);
        etDriver = v.findViewById(R.id.etDriver);
        etRemark = v.findViewById(R.id.etRemark);
        tvConfirmAssets = v.findViewById(R.id.tvConfirmAssets);
        btnSubmit = v.findViewById(R.id.btnConfirmSubmit);
        tvCompleteSummary = v.findViewById(R.id.tvCompleteSummary);

        btnScanToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (scanning) {
                    stopScan();
                } else {
                    startScan();
                }
            }
        });
        v.findViewById(R.id.btnScanNext).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                stopScan();
                if (knownAssets().isEmpty()) {
                    Toast.makeText(requireContext(), R.string.scan_no_tags, Toast.LENGTH_SHORT).show();
                    return;
                }
                showConfirmStep();
            }
        });
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submit();
            }
        });
        v.findViewById(R.id.btnCompleteHome).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getActivity() instanceof StockActivity) {
                    ((StockActivity) getActivity()).finishAndGoHome();
                }
            }
        });
        showStep(STEP_SCAN);
        return v;
    }

    @Override
    public void onPause() {
        super.onPause();
        stopScan();
    }

    @Override
    public void refreshUI() {
        if (getView() == null) {
            return;
        }
        tagAdapter.clear();
        for (Map.Entry<String, RackDatabase.AssetRecord> e : scannedTags.entrySet()) {
            RackDatabase.AssetRecord rec = e.getValue();
            String name = rec != null ? rec.assetName : getString(R.string.scan_unknown_asset);
            tagAdapter.add(name + "\n" + e.getKey());
        }
        tvScanCount.setText(getString(R.string.confirm_items_count, scannedTags.size()));
        btnScanToggle.setText(scanning ? R.string.scan_stop : R.string.scan_start);
        showStep(step);
    }

    /** Confirm or complete step: back to a scan list and true. Scan step: false. */
    public boolean handleBackNavigation() {
        if (step == STEP_SCAN) {
            return false;
        }
        if (step == STEP_COMPLETE) {
            scannedTags.clear();
            etDeliveryNo.setText("");
            etVehicle.setText("");
            etDriver.setText("");
            etRemark.setText("");
        }
        showStep(STEP_SCAN);
        refreshUI();
        return true;
    }

    private void showStep(int newStep) {
        step = newStep;
        scanStep.setVisibility(step == STEP_SCAN ? View.VISIBLE : View.GONE);
        confirmStep.setVisibility(step == STEP_CONFIRM ? View.VISIBLE : View.GONE);
        completeStep.setVisibility(step == STEP_COMPLETE ? View.VISIBLE : View.GONE);
        if (getActivity() instanceof StockActivity) {
            int title = step == STEP_CONFIRM ? R.string.scan_title_confirm
                    : step == STEP_COMPLETE ? R.string.scan_title_complete
                    : inbound ? R.string.scan_title_return : R.string.scan_title_delivery;
            ((StockActivity) getActivity()).updateSubHeader(getString(title), step == STEP_CONFIRM);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == TRIGGER_KEYCODE && event.getRepeatCount() == 0 && step == STEP_SCAN) {
            startScan();
            return true;
        }
        return false;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == TRIGGER_KEYCODE) {
            stopScan();
            return true;
        }
        return false;
    }

    private void startScan() {
        UHFManager uhf = MyApp.getMyApp().getUhfMangerImpl();
        if (scanning || uhf == null) {
            return;
        }
        GetRFIDThread.getInstance().setBackResult(this);
        if (uhf.startInventoryTag()) {
            GetRFIDThread.getInstance().setIfPostMsg(true);
            scanning = true;
        }
        refreshUI();
    }

    private void stopScan() {
        if (!scanning) {
            return;
        }
        scanning = false;
        GetRFIDThread.getInstance().setIfPostMsg(false);
        UHFManager uhf = MyApp.getMyApp().getUhfMangerImpl();
        if (uhf != null) {
            uhf.stopInventory();
        }
        refreshUI();
    }

    /** From GetRFIDThread: [1] is the EPC. Each EPC is looked up and listed once. */
    @Override
    public void postResult(final String[] tagData) {
        if (tagData == null || TextUtils.isEmpty(tagData[1])) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                String epc = tagData[1];
                if (!isAdded() || step != STEP_SCAN || scannedTags.containsKey(epc)) {
                    return;
                }
                scannedTags.put(epc, db.getAssetRecordByEpc(epc));
                refreshUI();
            }
        });
    }

    private List<RackDatabase.AssetRecord> knownAssets() {
        List<RackDatabase.AssetRecord> known = new ArrayList<>();
        for (RackDatabase.AssetRecord rec : scannedTags.values()) {
            if (rec != null) {
                known.add(rec);
            }
        }
        return known;
    }

    private void showConfirmStep() {
        List<String> epcs = new ArrayList<>();
        StringBuilder assets = new StringBuilder(getString(R.string.confirm_scanned_assets)).append(":");
        for (RackDatabase.AssetRecord rec : knownAssets()) {
            epcs.add(rec.tagId);
            assets.append("\n\u2022 ").append(rec.assetName);
        }
        locations.clear();
        locations.addAll(db.getCustomerLocationDetailsForTags(epcs).values());
        List<String> names = new ArrayList<>();
        for (RackDatabase.CustomerLocationInfo info : locations) {
            names.add(info.customerName);
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(requireContext(), android.R.layout.simple_spinner_item, names);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spLocation.setAdapter(adapter);
        tvConfirmAssets.setText(assets.toString());
        showStep(STEP_CONFIRM);
    }

    /**
     * Sends the transfer to Supabase's transfer_events and keeps a local history record either
     * way; the complete step says whether the server has it.
     */
    private void submit() {
        final List<RackDatabase.AssetRecord> known = knownAssets();
        if (known.isEmpty()) {
            Toast.makeText(requireContext(), R.string.scan_no_tags, Toast.LENGTH_SHORT).show();
            return;
        }
        int pos = spLocation.getSelectedItemPosition();
        RackDatabase.CustomerLocationInfo location = pos >= 0 && pos < locations.size()
                ? locations.get(pos) : new RackDatabase.CustomerLocationInfo();
        String tenantId = TransferHistorySyncHelper.resolveEffectiveTenantId(requireContext());
        final long now = System.currentTimeMillis();

        final RackDatabase.HistoryRecord rec = new RackDatabase.HistoryRecord();
        rec.eventId = "local_" + UUID.randomUUID();
        rec.tenantId = tenantId;
        rec.inbound = inbound;
        rec.deliveryNo = etDeliveryNo.getText().toString().trim();
        rec.originId = inbound ? location.customerId : tenantId;
        rec.destinationId = inbound ? tenantId : location.customerId;
        rec.locationLabel = location.customerName;
        rec.vehicle = etVehicle.getText().toString().trim();
        rec.driver = etDriver.getText().toString().trim();
        rec.remark = etRemark.getText().toString().trim();
        rec.operatedBy = new PrefManager(requireContext()).getUsername();
        rec.itemCount = known.size();
        rec.epochMs = now;
        rec.eventTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(now));
        final JSONArray assetIds = new JSONArray();
        JSONArray assetNames = new JSONArray();
        for (RackDatabase.AssetRecord asset : known) {
            assetIds.put(asset.assetId);
            assetNames.put(asset.assetName);
        }
        rec.assetNamesJson = assetNames.toString();
        db.insertHistoryRecord(rec);

        btnSubmit.setEnabled(false);
        final Context app = requireContext().getApplicationContext();
        ThreadUtil.getInstance().getExService().execute(new Runnable() {
            @Override
            public void run() {
                boolean uploaded = false;
                try {
                    JSONObject event = new JSONObject()
                            .put("tenant_id", rec.tenantId)
                            .put("inbound", rec.inbound)
                            .put("delivery_no", rec.deliveryNo)
                            .put("origin_id", rec.originId)
                            .put("destination_id", rec.destinationId)
                            .put("location_label", rec.locationLabel)
                            .put("vehicle", rec.vehicle)
                            .put("driver", rec.driver)
                            .put("remark", rec.remark)
                            .put("operated_by", rec.operatedBy)
                            .put("item_count", rec.itemCount)
                            .put("asset_ids", assetIds)
                            .put("event_time", TransferHistorySyncHelper.formatIso(now));
                    TransferHistorySyncHelper.request(app, "POST", "/rest/v1/transfer_events", event.toString());
                    uploaded = true;
                } catch (Exception e) {
                    MLog.e("transfer upload failed: " + e);
                }
                final boolean onServer = uploaded;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (isAdded()) {
                            showCompleteStep(rec, onServer);
                        }
                    }
                });
            }
        });
    }

    private void showCompleteStep(RackDatabase.HistoryRecord rec, boolean onServer) {
        btnSubmit.setEnabled(true);
        String dash = "-";
        StringBuilder sb = new StringBuilder()
                .append(getString(inbound ? R.string.history_filter_return : R.string.history_filter_delivery))
                .append("  \u00b7  ").append(getString(R.string.confirm_items_count, rec.itemCount))
                .append("\n").append(getString(R.string.confirm_label_delivery_no)).append(": ")
                .append(TextUtils.isEmpty(rec.deliveryNo) ? dash : rec.deliveryNo)
                .append("\n").append(getString(R.string.confirm_label_location)).append(": ")
                .append(TextUtils.isEmpty(rec.locationLabel) ? dash : rec.locationLabel)
                .append("\n").append(getString(R.string.complete_meta_datetime)).append(": ")
                .append(new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault()).format(new Date(rec.epochMs)));
        if (!onServer) {
            sb.append("\n\n").append(getString(R.string.complete_saved_offline));
        }
        tvCompleteSummary.setText(sb.toString());
        showStep(STEP_COMPLETE);
    }
}
