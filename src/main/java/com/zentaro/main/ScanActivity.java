package com.zentaro.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.barcode.sdk.api.BarcodeListener;
import com.belritra.ui.overlay.ScanOverlayView;
import com.capture.sdk.api.PickerOptions;
import com.belritra.recognition.BarcodeResult;
import com.d.scanner.LandscapeScannerView;
import com.d.scanner.ScannerSettings;

import java.util.ArrayList;

/**
 * Scans a provider's QR code with the camera. Started with the extra "barcodes" (the codes that are
 * accepted); finishes with RESULT_OK and the code read in the extra "barcode" once a code read (or
 * searched in the search bar) is one of them.
 */
public class ScanActivity extends Activity implements BarcodeListener {
    public static final String EXTRA_BARCODES = "barcodes";
    public static final String EXTRA_BARCODE = "barcode";

    private LandscapeScannerView scannerView;
    private ArrayList<String> accepted;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        accepted = getIntent().getStringArrayListExtra(EXTRA_BARCODES);
        ScannerSettings settings = ScannerSettings.create();
        settings.setWorkingRange(PickerOptions.RangeMode.STANDARD_RANGE);
        settings.setFlags(BarcodeResult.SYMBOLOGY_QR);
        // Tap to focus needs the focus state machine; the default one never focuses.
        settings.getSettings().setParameter("focusStateMachineEnabled", 1);
        scannerView = new LandscapeScannerView(this, getPackageName(), settings);
        ScanOverlayView overlay = (ScanOverlayView) scannerView.getOverlayView();
        overlay.addBarcodeListener(this);
        overlay.setSearchBarVisible(true);
        // 2: the switch shows whenever the device has a back and a front camera.
        overlay.setCameraSwitchVisibility(2);
        setContentView(scannerView);
    }

    @Override
    protected void onResume() {
        super.onResume();
        scannerView.startScanning();
    }

    @Override
    protected void onPause() {
        scannerView.stopScanning();
        super.onPause();
    }

    @Override
    public void didScanBarcode(String data, String symbology) {
        accept(data);
    }

    @Override
    public void didManualSearch(String text) {
        accept(text);
    }

    private void accept(String code) {
        if (isFinishing() || code == null) return;
        if (accepted != null && accepted.contains(code)) {
            setResult(RESULT_OK, new Intent().putExtra(EXTRA_BARCODE, code));
            finish();
        }
    }
}
