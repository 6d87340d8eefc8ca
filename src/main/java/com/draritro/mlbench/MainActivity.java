/*
 * Drives an on-device inference benchmark: the activity gathers built-in and externally loaded
 * model descriptions and runs a worker thread that feeds bundled drawable images through each
 * chosen network while timing every run. onCreate wires the views, starts mounting the expansion
 * OBB (whose listener appends more models and enables the start button) and fills the model
 * spinner. The start button then starts or interrupts InferenceBenchTask. That task changes the UI
 * only through runOnUiThread helpers, checks classification answers against the image name, and
 * folds timing and top-1/top-5 accuracy into a score. Outside developer mode it benchmarks a fixed
 * list of names on a fixed image count and uploads a device score; in developer mode it benchmarks
 * the spinner choice and may upload a per-model result, each upload opening ResultActivity.
 */
package com.draritro.mlbench;

import android.Manifest;
import android.accounts.Account;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.storage.OnObbStateChangeListener;
import android.os.storage.StorageManager;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.draritro.mlbench.tracking.MultiBoxTracker;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * Receives navigation drawer clicks in onNavigationItemSelected. Fields such as mNeuralNet,
 * mImageViewIdx and mScore are shared between the UI thread and the benchmark thread with no
 * locking; only updateNNSpinner is synchronized.
 */
public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Directory name handed to ExternalModelLoader in onCreate; the OBB mount path is later passed
     * to the same loader once mounted.
     */
    private static final String MODELS_ROOT_DIR = "models";

    /**
     * Image count for developer mode when the count field gives no positive number. Because the
     * first, loading run is not counted against the limit, 100 images can yield the 100 timed runs
     * that a per-model upload requires.
     */
    private static final int DEFAULT_NUM_TEST_IMG = 100;
    /**
     * Fixed image count per network outside developer mode; it overrides the count field.
     */
    private static final int NUM_BENCHMARK_IMG = 30;
    /**
     * Model file extensions passed to ExternalModelLoader when it scans a models directory.
     */
    private static final String[] mSupportedModelExt = {"tflite", "pb", "dlc"};
    private CheckBox mCheckBoxUseNN, mCheckBoxGPUDelegate;
    /**
     * SDK_INT of the device, read in onCreate and compared in initNNSpinner.
     */
    private int mApiLevel;
    private Spinner mNNSpinner;
    /**
     * Running total of per-network scores for the current run, written by the benchmark thread and
     * shown with showScore at the end.
     */
    private int mScore;
    private EditText mEditTextNumImg;
    private TextView mTextNumImg, mTextSelectNet;
    private TextView mTextViewScore, mTextViewSummary;
    private File mModelsRootDir;

    /**
     * Request code used by acquirePerms and by the two-argument acquirePerm, and the only code
     * onRequestPermissionsResult reacts to.
     */
    final int PERMISSIONS_REQUEST_CODE = 1;

    /**
     * Result count each built-in model is configured with; the classification check reads the
     * first five topResults entries.
     */
    final int NUM_RESULTS = 10;

    private Classifier mClassifier;
    private MultiBoxTracker tracker;
    private Account[] mAccounts;

    private Matrix cropToFrameTransform;

    /**
     * Built-in models, followed by any external ones appended by addExternalModels. This list
     * backs the spinner adapter directly, so its order is the spinner order and, through the name
     * filter in InferenceBenchTask, also the benchmark order.
     */
    ArrayList<NeuralNet> mNeuralNets = new ArrayList<NeuralNet>(Arrays.asList(
            new NeuralNet(NeuralNet.RUNTIME_TYPE.TFLITE, "TFLite: MobileNet v1 224", NeuralNet.MODEL_TYPE.IMAGE_CLASSIFY, 224, 224, 3, "mobilenet_v1_224.tflite", "labels.txt", "", NeuralNet.DTYPE.FLOAT, NeuralNet.DTYPE.FLOAT, "", "", 0, 0, "none", NUM_RESULTS),
            new NeuralNet(NeuralNet.RUNTIME_TYPE.TFLITE, "TFLite: MobileNet v1 quant 224", NeuralNet.MODEL_TYPE.IMAGE_CLASSIFY, 224, 224, 3, "mobilenet_quant_v1_224.tflite", "labels.txt", "", NeuralNet.DTYPE.QUANTIZED_UINT8, NeuralNet.DTYPE.QUANTIZED_UINT8, "", "", 0, 0, "none", NUM_RESULTS),
            new NeuralNet(NeuralNet.RUNTIME_TYPE.TFLITE, "TFLite: SSD MobileNet v1 quant", NeuralNet.MODEL_TYPE.OBJECT_DETECTION, 300, 300, 3, "ssd_mobilenet_v1_coco_quant.tflite", "coco_labels_list.txt", "", NeuralNet.DTYPE.QUANTIZED_UINT8, NeuralNet.DTYPE.QUANTIZED_UINT8, "", "", 0, 0, "none", NUM_RESULTS)
    ));

    ArrayList<NeuralNet> mNeuralNetsMore = new ArrayList<NeuralNet>(Arrays.asList(
            new NeuralNet(NeuralNet.RUNTIME_TYPE.TFLITE, "TFLite: MobileNet v2 1.0 224", NeuralNet.MODEL_TYPE.IMAGE_CLASSIFY, 224, 224, 3, "mobilenet_v2_1.0_224.tflite", "labels.txt", "", NeuralNet.DTYPE.FLOAT, NeuralNet.DTYPE.FLOAT, "", "", 0, 0, "none", NUM_RESULTS),
            new NeuralNet(NeuralNet.RUNTIME_TYPE.TFLITE, "TFLite: Inception v3", NeuralNet.MODEL_TYPE.IMAGE_CLASSIFY, 299, 299, 3, "inception_v3.tflite", "labels.txt", "", NeuralNet.DTYPE.FLOAT, NeuralNet.DTYPE.FLOAT, "", "", 0, 0, "none", NUM_RESULTS),
            new NeuralNet(NeuralNet.RUNTIME_TYPE.TFLITE, "TFLite: mnasnet", NeuralNet.MODEL_TYPE.IMAGE_CLASSIFY, 224, 224, 3, "mnasnet_1.0_224.tflite", "labels.txt", "", NeuralNet.DTYPE.FLOAT, NeuralNet.DTYPE.FLOAT, "", "", 0, 0, "none", NUM_RESULTS),
            new NeuralNet(NeuralNet.RUNTIME_TYPE.TFLITE, "TFLite: resnet v2 50", NeuralNet.MODEL_TYPE.IMAGE_CLASSIFY, 224, 224, 3, "resnet_v2_50.tflite", "labels.txt", "", NeuralNet.DTYPE.FLOAT, NeuralNet.DTYPE.FLOAT, "", "", 0, 0, "none", NUM_RESULTS)
    ));
    /**
     * Filled from mNeuralNets by name on the first non-developer run and reused afterwards, so
     * models added after it is filled are not picked up.
     */
    private ArrayList<NeuralNet> mBenchNeuralNets = new ArrayList<NeuralNet>();

    /**
     * Number of thumbnail slots. The same value serves as the index that selects the full-size
     * view in showImage and that showText skips.
     */
    private final int MAXIMG = 9;
    private ImageView mImageViewFull;
    private ImageView[] mImageView = new ImageView[MAXIMG];
    /**
     * Thumbnail view ids. onCreate walks this array by its length and indexes mTvList the same
     * way, so both arrays must hold MAXIMG entries.
     */
    private final int[] mIvList = {
            R.id.imageView1, R.id.imageView2, R.id.imageView3,
            R.id.imageView4, R.id.imageView5, R.id.imageView6,
            R.id.imageView7, R.id.imageView8, R.id.imageView9};
    private TextView[] mTextView = new TextView[MAXIMG];
    private final int[] mTvList = {
            R.id.textViewLabel1, R.id.textViewLabel2, R.id.textViewLabel3,
            R.id.textViewLabel4, R.id.textViewLabel5, R.id.textViewLabel6,
            R.id.textViewLabel7, R.id.textViewLabel8, R.id.textViewLabel9};
    /**
     * Round-robin counter for the next thumbnail slot; it is reset to zero for each network.
     */
    private int mImageViewIdx, mTextViewIdx;
    /**
     * Starts false, so the app opens in benchmark mode; only the navigation drawer toggles it.
     */
    private boolean mDevMode;
    private Button mStartButton;
    /**
     * Network currently under test. The benchmark thread sets it per network and nulls it after
     * close; getImagenetGroundTruth reads it.
     */
    private NeuralNet mNeuralNet;

    private final String TAG = "MLBench";
    /**
     * Worker running InferenceBenchTask; null until the first start. The start button uses isAlive
     * to choose between starting and stopping.
     */
    private Thread mBenchThread = null;

    /**
     * Exact names, matched against NeuralNet.getName, that make up the non-developer benchmark.
     * The run order follows mNeuralNets, not this array.
     */
    private String[] mBenchModelsList = {
            "TFLite: mnasnet",
            "TFLite: MobileNet v1 224",
            "TFLite: resnet v2 50",
            "TFLite: Inception v3",
            "TFLite: MobileNet v1 quant 224"
    };

    private List<String> mImagenetGroundTruth = new ArrayList<>();
    /**
     * Set by the mount listener to StorageManager's mount path for the OBB, or to an empty string
     * when the mount reports another state.
     */
    private String mObbMountPath;
    private Runnable inferenceBenchTask;
    /**
     * Set by the OBB mount listener; outside developer mode the start button refuses to run until
     * it is true.
     */
    private boolean mObbMounted = false;

    /**
     * Order matters here. The checkboxes and text views are looked up before initNNSpinner
     * configures them, and initNNSpinner assigns mNNSpinner before showHideDevOptions sets its
     * visibility. mountObbFile only starts an asynchronous mount, so the OBB models arrive later
     * through its listener.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mApiLevel = android.os.Build.VERSION.SDK_INT;

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);


        NavigationView navigationView;
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        Log.e(TAG, "START!");

        mImageViewFull = findViewById(R.id.imageViewFull);

        // Each thumbnail is paired with the label below it by sharing the same index.
        for (int i = 0; i < mIvList.length; i++) {
            mImageView[i] = findViewById(mIvList[i]);
            mTextView[i] = findViewById(mTvList[i]);
        }
        mImageViewIdx = 0;
        mTextViewIdx = 0;

        // One Runnable instance is reused for every thread the start button starts.
        inferenceBenchTask = new InferenceBenchTask();

        mTextViewSummary = findViewById(R.id.textViewSummary);
        mTextViewSummary.setText("");

        mTextViewScore = findViewById(R.id.textViewScore);
        mCheckBoxUseNN = findViewById(R.id.checkBoxUseNN);
        mCheckBoxGPUDelegate = findViewById(R.id.checkBoxUseGPUDelegate);
        mEditTextNumImg = findViewById(R.id.editTextNumImg);
        mTextNumImg = findViewById(R.id.textViewNumTestImage);
        mTextSelectNet = findViewById(R.id.textViewSelectNet);
        mountObbFile();
        // Adds models from the models directory now; OBB models are appended later by the mount
        // listener.
        addExternalModels(MODELS_ROOT_DIR);

        initNNSpinner();

        Log.e(TAG, "OnCreate()");
        Log.i(TAG, "OBB dir : "+getObbDir());

        mStartButton = findViewById(R.id.startButton);
        final Handler handler = new Handler();
        // Runs on the UI thread. A click while the worker is alive only interrupts it, and the
        // button keeps its STOP text until the worker reaches enableStartButton. Otherwise a fresh
        // thread is started and the screen is kept on for the run.
        mStartButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Log.e(TAG,"=> onClick START");
                // Benchmark mode needs the OBB to be mounted; developer mode can run the built-in
                // or side-loaded models without it.
                if( mDevMode == false && mObbMounted == false ) {
                    Toast.makeText(MainActivity.this,
                            "Required Models not present!",
                            Toast.LENGTH_LONG).show();
                    return;
                }
                mStartButton.setEnabled(false);
                if (mBenchThread != null && mBenchThread.isAlive()) {
                    // Interruption is cooperative: InferenceBenchTask checks the flag between
                    // images, so the current inference finishes first.
                    mBenchThread.interrupt();
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                } else {
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    mBenchThread = new Thread(inferenceBenchTask);
                    // MAX_PRIORITY is only a scheduling hint for the timed inference loop.
                    mBenchThread.setPriority(Thread.MAX_PRIORITY);
                    mBenchThread.start();
                    mStartButton.setText("STOP");
                }
                mStartButton.setEnabled(true);

                Log.e(TAG,"=> onClick END");
            }
        });

        // mDevMode is still false at this point, so the developer controls start hidden.
        showHideDevOptions(mDevMode);

        acquireAllPermissions(this);
        Log.i(TAG, "Done - onCreate()");
    }

    /**
     * Requests read and write external storage in one call under PERMISSIONS_REQUEST_CODE; the
     * answer arrives in onRequestPermissionsResult.
     */
    public void acquireAllPermissions( Activity activity ) {

        String[] permissions = new String[2];
        permissions[0] = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        permissions[1] = Manifest.permission.READ_EXTERNAL_STORAGE;

        String[] permissions2 = new String[2];
        permissions2[0] = Manifest.permission.GET_ACCOUNTS_PRIVILEGED;
        permissions2[1] = Manifest.permission.GET_ACCOUNTS;

        acquirePerms(activity, permissions);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        // Only PERMISSIONS_REQUEST_CODE is handled. For the request from acquireAllPermissions,
        // the first grant result belongs to WRITE_EXTERNAL_STORAGE. The length check covers the
        // empty array Android delivers when the request is cancelled.
        switch (requestCode) {
            case PERMISSIONS_REQUEST_CODE: {
                if (grantResults.length > 0) {
                    boolean storageAccepted = grantResults[0]
                            == PackageManager.PERMISSION_GRANTED;
                }
            }
        }
    }

    /**
     * Requests every permission given, without first checking which ones are already granted.
     */
    public void acquirePerms(Activity activity, String[] permissions) {
        ActivityCompat.requestPermissions(activity, permissions, PERMISSIONS_REQUEST_CODE);
    }

    /**
     * Checks first and requests only a permission that is not granted. When Android says a
     * rationale should be shown, the raw permission name is toasted before the request. The answer
     * arrives in onRequestPermissionsResult under the given request code.
     */
    public void acquirePerm(Activity activity, String perm, int requester) {
        int permissionCheck = ContextCompat.checkSelfPermission(activity, perm);

        Log.i(TAG,"Permission " + perm + ": " + permissionCheck);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, perm)) {
                Toast.makeText(activity, perm, Toast.LENGTH_LONG).show();
            }

            ActivityCompat.requestPermissions(activity,
                    new String[]{perm},
                    requester);
        }
    }

    public void acquirePerm(Activity activity, String perm) {
        acquirePerm(activity, perm, PERMISSIONS_REQUEST_CODE);
    }

    /**
     * Appends every model ExternalModelLoader finds under the given directory, using the supported
     * extensions and the meta-data.json descriptor name. On IOException the error is logged and
     * mNeuralNets stays unchanged. The spinner is not refreshed here; the mount listener follows
     * this call with updateNNSpinner.
     */
    private void addExternalModels(String modelsRootDirPath) {
        Log.i(TAG,"addExternalModels : "+modelsRootDirPath);
        try {
            ArrayList<NeuralNet> externalNeuralNets =
                    ExternalModelLoader.GetModelsArrayList(getApplicationContext(),
                            modelsRootDirPath, mSupportedModelExt, "meta-data.json");
            Log.i(TAG,"Adding "+externalNeuralNets.size()+" external models from "+modelsRootDirPath);

            mNeuralNets.addAll(externalNeuralNets);
            Log.i(TAG,"External models : "+mNeuralNets.toString());

        } catch (IOException e) {
            Log.e(TAG, "IO exception during getOrCreateExternalModelsRootDirectory " + e);
        }
    }

    /**
     * Synchronized, and reached both from initNNSpinner and from the OBB mount listener. Returns
     * early until initNNSpinner has assigned mNNSpinner. Unless Build.HARDWARE contains qcom, SNPE
     * models are removed from mNeuralNets itself, so they stay gone for later updates and for
     * building the benchmark list. Each call sets a new adapter over the live list.
     */
    private synchronized void updateNNSpinner() {
        if( mNNSpinner == null ) return;
        Log.i(TAG,"updateNNSpinner : External models : " + mNeuralNets.toString());
        if( Build.HARDWARE.toLowerCase().contains("qcom") == false ) {
            mNeuralNets.removeIf((NeuralNet nn) -> nn.getRuntime() == NeuralNet.RUNTIME_TYPE.SNPE );
        }
        ArrayAdapter<NeuralNet> nnArr = new ArrayAdapter<NeuralNet>(this, android.R.layout.simple_spinner_item, mNeuralNets);
        mNNSpinner.setAdapter(nnArr);
    }

    private void initNNSpinner() {
        Log.i(TAG,"initNNSpinner : External models : "+mNeuralNets.toString());
        mNNSpinner = findViewById(R.id.spinnerNN);
        updateNNSpinner();
        // Below API 27 (O_MR1) the NNAPI box is unchecked and disabled, leaving only the GPU
        // delegate option. From API 27 the listeners below keep the two options from being enabled
        // together.
        if (mApiLevel < Build.VERSION_CODES.O_MR1) {
            mCheckBoxUseNN.setChecked(false);
            mCheckBoxUseNN.setEnabled(false);
            mCheckBoxGPUDelegate.setEnabled(true);
        } else {
            // Starts unchecked; the click listener below disables it whenever NNAPI is checked.
            mCheckBoxGPUDelegate.setChecked(false);

            mCheckBoxUseNN.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mCheckBoxUseNN.isChecked()) {
                        mCheckBoxGPUDelegate.setEnabled(false);
                    } else {
                        mCheckBoxGPUDelegate.setEnabled(true);
                    }
                }
            });

            // NNAPI is offered only for TFLite models. Choosing another runtime disables the box
            // without changing its checked state.
            mNNSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    NeuralNet net = (NeuralNet) parent.getAdapter().getItem(position);
                    Log.i(TAG,"Select Model : "+net.getName());
                    if (net.getRuntime() == NeuralNet.RUNTIME_TYPE.TFLITE) {
                        mCheckBoxUseNN.setEnabled(true);
                    } else {
                        mCheckBoxUseNN.setEnabled(false);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }
    }

    /**
     * Finds the expansion file and asks StorageManager to mount it; the mount completes
     * asynchronously in the listener. The preferred file is main.<versionCode>.<package>.obb in
     * getObbDir. If it is missing or its name could not be built, the directory is scanned
     * instead. The returned value is mObbMountPath as it stands when the call returns, since the
     * listener assigns it later; onCreate does not use the return value.
     */
    public String mountObbFile() {
        // Constants
        final StorageManager storageManager = (StorageManager) getSystemService(Context.STORAGE_SERVICE);
        final String packageName = getPackageName();

        // Compose the expected .obb file name from the package version
        PackageManager packageManager = getPackageManager();
        String obbFile = "";
        try {
            // Example: versionCode 3 and package com.draritro.mlbench give
            // <obbDir>/main.3.com.draritro.mlbench.obb.
            obbFile = getObbDir().getPath() +
                    "/main." +
                    packageManager.getPackageInfo(packageName, 0).versionCode +
                    "." + packageName + ".obb";
            Log.i(TAG, "Composed OBB File name : " + obbFile);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            File obb = new File(obbFile);
            // A composed name that does not exist is cleared so that the directory scan below
            // runs.
            if (obb.exists() == false) {
                obbFile = "";
            }
        } catch (Exception e) {
            obbFile = "";
            e.printStackTrace();
        }
        if (obbFile.equals("")) {
            try {
                File obbDir = getObbDir();
                String name;
                File[] obbDirFiles = obbDir.listFiles();
                Log.d(TAG, "Number of Files in obbDir : " + obbDirFiles.length);
                // There is no break, so when several files match, the last one listed is used.
                for (File file : obbDirFiles) {
                    name = file.getName();

                    if (name.endsWith(getPackageName() + ".obb")) {
                        obbFile = obbDir + "/" + name;
                        Log.i(TAG, "@OBB File found at " + obbFile);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Strip the leading /
        if (obbFile.startsWith("/"))
            obbFile = obbFile.substring(1);
        Log.i(TAG, "OBB File : " + obbFile);

        final String filepathToObb = obbFile;
        // MOUNTED and ERROR_ALREADY_MOUNTED both count as success, so a file that is still mounted
        // also yields its models.
        storageManager.mountObb(obbFile, null, new OnObbStateChangeListener() {
            @Override
            public void onObbStateChange(String path, int state) {
                super.onObbStateChange(path, state);
                if (state == OnObbStateChangeListener.MOUNTED
                        || state == OnObbStateChangeListener.ERROR_ALREADY_MOUNTED) {
                    // Do anything you want with the OBB from this point
                    // Must be asked with the same path string passed to mountObb, hence the
                    // captured copy.
                    mObbMountPath = storageManager.getMountedObbPath(filepathToObb);
                    Log.i(TAG, "OBB mounted at " + mObbMountPath);

                    // The mount path is scanned like the models directory, then the spinner is
                    // rebuilt and the start button enabled; mObbMounted is set last and unlocks
                    // benchmark mode.
                    addExternalModels(mObbMountPath);
                    updateNNSpinner();
                    mStartButton.setEnabled(true);
                    mObbMounted = true;
                } else {
                    Log.i("OBB-MOUNT", "state: " + state);
                    mObbMountPath = "";
                }
            }
        });
        return mObbMountPath;
    }

    /**
     * Reads characters 15 through 22 of the drawable name as a one-based number and turns it into
     * a zero-based index. It returns the current model's ground-truth entry at that index plus
     * one, which is the value compared with InferenceResult.labelNum. Example: if those characters
     * are 00000005, the index is 4 and the result is groundTruth[4] + 1; a parsed 0 is treated as
     * index 0. A name that is too short or has non-digits there throws, and the caller's catch
     * block handles it, so that image is not timed.
     */
    private int getImagenetGroundTruth(String name) {
        int labelNum = Integer.valueOf(name.substring(15, 23)) - 1;
        if( labelNum == -1 ) labelNum = 0;
        int n = 0;
        if (labelNum >= 0) {
            n = Integer.valueOf(mNeuralNet.getGroundTruth().get(labelNum)) + 1;
            Log.i(TAG, "Image "+name +", idx : "+labelNum+" : " + n);
        }
        return n;
    }

    /**
     * Body of the benchmark worker thread. It reads the UI controls directly, posts every view
     * change through runOnUiThread, and calls enableStartButton before both of its normal returns.
     */
    private class InferenceBenchTask implements Runnable {

        @Override
        public void run() {
            InferenceResult res = null;
            int retInf = 0;
            int i = 0, viewIdx;
            String txt, status = "";
            // All drawable resource fields, read once by reflection. The image loop filters them
            // by name prefix, so the test set is whatever images are bundled, in the order
            // getFields returns them, which Java does not specify.
            Field[] drawablesFields = R.drawable.class.getFields();
            long loadingTime;
            long totalExecTime, avgExecTime, minExecTime, maxExecTime;
            boolean nnEnabled, gpuDelegateEnabled;
            int successfulInference = 0;
            int correctTop1Prediction = 0, correctTop5Prediction = 0;
            float top1Accuracy = 0f, top5Accuracy = 0f;

            int remaining = 0;
            Bitmap bitmap = null;
            int score = 0;
            int totScore = 0;
            // An empty field, text that is not an integer, zero or a negative value falls back to
            // DEFAULT_NUM_TEST_IMG.
            int numTestImg = 0;
            try {
                numTestImg = Integer.valueOf(mEditTextNumImg.getText().toString());
            } catch (NumberFormatException e) {
                // numTestImg stays 0, so the fallback below applies.
            }
            if (numTestImg <= 0)
                numTestImg = DEFAULT_NUM_TEST_IMG;
            String remoteLog = "";

            // Reset before the network loop; totScore then collects the score across networks.
            mScore = 0;
            hideScore();
            hideSummary();

            ArrayList<NeuralNet> neuralNetsList;
            // Developer mode benchmarks only the spinner selection, using the requested image
            // count.
            if (mDevMode == true) {
                mNeuralNet = (NeuralNet)mNNSpinner.getSelectedItem();
                neuralNetsList = new ArrayList<NeuralNet>();
                neuralNetsList.add(mNeuralNet);
            } else {
                // The list is built only once, and name matching keeps the order of mNeuralNets.
                if (mBenchNeuralNets.isEmpty()) {
                   Log.i(TAG,"===== Make Benchmark NeuralNet List =====");
                   for( NeuralNet nn : mNeuralNets ) {
                       Log.i(TAG,nn.getName());
                       if( Arrays.asList(mBenchModelsList).contains(nn.getName()) &&
                               ! Arrays.asList(mBenchNeuralNets).contains(nn.getName()) ) {
                           mBenchNeuralNets.add(nn);
                           Log.i(TAG,"Adding " + nn.getName());
                       }
                   }

                   Log.i(TAG,"==========================================");
                }

                neuralNetsList = new ArrayList<>(mBenchNeuralNets);
                // Benchmark mode ignores the count field.
                numTestImg = NUM_BENCHMARK_IMG;
            }

            Log.i(TAG,"Total nets to benchmark : "+String.valueOf(neuralNetsList.size()));
            for( NeuralNet nn : neuralNetsList ) {
                mNeuralNet = nn;
                mImageViewIdx = 0;
                mImagenetGroundTruth.clear();
                // The checkbox states are read for each network, so changing them during a run
                // affects only networks not yet created.
                nnEnabled = mCheckBoxUseNN.isChecked();
                gpuDelegateEnabled = mCheckBoxGPUDelegate.isChecked();

                Log.i(TAG,"mCheckBoxUseNN.isChecked()="+String.valueOf(nnEnabled));

                // Detection output is drawn on the full-size view, so that view is first cleared
                // by showing resource id 0.
                if( mNeuralNet.getModelType() == NeuralNet.MODEL_TYPE.OBJECT_DETECTION )
                    showImage(0, MAXIMG);

                mNeuralNet.useNNAPI = nnEnabled;
                mNeuralNet.useGPUDelegate = gpuDelegateEnabled;
                // A negative return aborts the whole run, not just this network, and gives the start
                // button back.
                int created = mNeuralNet.create(MainActivity.this, getAssets(), nnEnabled, gpuDelegateEnabled);
                if( created < 0 ) {
                    Log.e(TAG,"Unable to create the neural network! error("+String.valueOf(created)+")");
                    enableStartButton();
                    return;
                }
                // Clears the summary left by the previous network.
                showSummary("");
                Log.e(TAG,"InferenceBenchTask run() START");
                // Per-network counters start here. remaining counts only timed runs, because the
                // loading run skips the decrement at the bottom of the loop.
                remaining = numTestImg;
                bitmap = null;
                loadingTime = -1;
                totalExecTime = 0;
                // Starts at 10,000,000 so that the first timed run replaces it.
                minExecTime = 10000*1000;
                maxExecTime = 0;
                successfulInference = 0;
                correctTop1Prediction = 0;
                correctTop5Prediction = 0;
                status = "";

                for (Field f : drawablesFields) {

                    String name = f.getName();

                    // Status text appears only in benchmark mode, where the score view doubles as
                    // a progress line.
                    if( mDevMode == false ) {
                        if (loadingTime < 0)
                            showStatus("Loading " + nn.getPrettyName(), 22, "#888888");
                        else
                            showStatus("Running " + nn.getPrettyName(), 22, "#888888");
                    }

                    // The flag stays set, so the network loop ends after this network as well.
                    if( Thread.currentThread().isInterrupted() ) {
                        Log.i(TAG,"Interrupted! End Benchmark!");
                        break;
                    }
                    // Detection and GAN models take images whose resource names start with coco_,
                    // and classifiers take those starting with ilsvrc. Android resource names are
                    // lower case, which is why the prefixes are lowered.
                    if (mNeuralNet.getModelType() == NeuralNet.MODEL_TYPE.OBJECT_DETECTION ||
                        mNeuralNet.getModelType() == NeuralNet.MODEL_TYPE.GAN) {
                        if (!name.startsWith("COCO_".toLowerCase())) continue;
                    } else {
                        if (!name.startsWith("ILSVRC".toLowerCase())) continue;
                    }

                    try {
                        int id = getResources().getIdentifier(f.getName(), "drawable", getPackageName());
                        bitmap = BitmapFactory.decodeResource(getResources(), id);
                        // Stretches the image to the model's input resolution with filtering,
                        // without keeping the aspect ratio.
                        bitmap = Bitmap.createScaledBitmap(bitmap, mNeuralNet.getXres(), mNeuralNet.getYres(), true);

                        int labelNum = getImagenetGroundTruth(name);

                        if (mNeuralNet.getModelType() == NeuralNet.MODEL_TYPE.OBJECT_DETECTION ||
                            mNeuralNet.getModelType() == NeuralNet.MODEL_TYPE.GAN) {
                            // MAXIMG selects the full-size view in showImage. Classification
                            // images cycle through the nine thumbnails; for example, a counter of
                            // 10 gives slot 10 % 9 = 1.
                            viewIdx = MAXIMG;
                        } else {
                            viewIdx = mImageViewIdx++ % MAXIMG;
                        }

                        showText("", viewIdx);
                        showImage(id, viewIdx);

                        res = mNeuralNet.run(bitmap);

                        // A negative return stops this network's image loop. status then holds the
                        // error text, the summary and a toast show it, and the network is still
                        // closed before the next one starts.
                        if (res.ret < 0) {
                            retInf = res.ret;
                            status = res.text;
                            Log.e(TAG, "NeuralNet.run returned " + Integer.toString(retInf) + "(" + status + ")");
                            break;
                        }

                        // The first run is counted as the model loading time
                        if (loadingTime < 0) {
                            // This time goes only into loadingTime. The continue skips the
                            // counters at the bottom, so the loading run uses up neither remaining
                            // nor i, and stepping the thumbnail counter back makes the next image
                            // reuse the same slot.
                            loadingTime = res.execTime;
                            if (mNeuralNet.getModelType() == NeuralNet.MODEL_TYPE.OBJECT_DETECTION) {
                                ;
                            } else
                                mImageViewIdx--;
                            continue;
                        }

                        txt = "";
                        int top1Correct = 0;
                        int top5Correct = 0;
                        if (mNeuralNet.getModelType() == NeuralNet.MODEL_TYPE.GAN) {
                            showGeneratedImage(bitmap, res, mNeuralNet);
                        } else if (mNeuralNet.getModelType() == NeuralNet.MODEL_TYPE.OBJECT_DETECTION) {
                            showDetectedObjects(bitmap, res);
                            // Keeps each detection drawing on screen for 300 ms. The pause follows
                            // the run call, whose time is already in res.execTime.
                            Thread.sleep(300);
                        } else {
                            // A top-1 hit means the best label index equals the expected one. The
                            // top-5 scan below reads the first five topResults entries and stops
                            // at the first match, so txt ends up holding the matched label.
                            if ( res.labelNum == labelNum ) {
                                txt = res.label;
                                top1Correct = 1;
                            }

                            Log.d(TAG," answerLabelNum=" + labelNum);
                            Log.d(TAG,"result.labelNum=" + res.labelNum);

                            for (int ii = 0; ii < 5; ++ii) {
                                Log.d(TAG,"result.topResults["+ii+"].labelNum=" + res.topResults[ii].labelNum +
                                                                "  pct="+ res.topResults[ii].prob);
                                if (res.topResults[ii].labelNum == labelNum) {
                                    txt = res.topResults[ii].label;
                                    top5Correct = 1;
                                    break;
                                }
                            }
                        }

                        // The label colour shows the outcome: red when the answer is in neither
                        // top-1 nor top-5, grey when it matched through a top-5 entry whose label
                        // differs from the best label, and the default black when the best label
                        // is the answer. A miss adds nothing to either accuracy count.
                        if( mNeuralNet.getModelType() != NeuralNet.MODEL_TYPE.OBJECT_DETECTION ) {
                            if( top1Correct == 0 && top5Correct == 0 ) {
                                showText(res.text, viewIdx, "#dd3333");
                                Log.i(TAG, "Classification not correct! " + res.labelNum + " != " + labelNum);
                            }
                            else {
                                if( res.label.equals(txt) == false )
                                    showText(res.text, viewIdx, "#777777");
                                else
                                    showText(res.text, viewIdx);
                                correctTop1Prediction += top1Correct;
                                correctTop5Prediction += top5Correct;
                            }
                        }

                        // Timing statistics include every timed run of any model type, wrong
                        // answers included.
                        minExecTime = Math.min(res.execTime, minExecTime);
                        maxExecTime = Math.max(res.execTime, maxExecTime);
                        totalExecTime += res.execTime;
                        successfulInference++;
                    }
                    catch( Exception e ) {
                        e.printStackTrace();
                        Log.e(TAG,e.toString());
                        // STOP during the detection pause: keep the flag for the check above.
                        if (e instanceof InterruptedException) Thread.currentThread().interrupt();
                    }

                    // Reached after each timed run and after any exception, so images that failed
                    // also use up the count.
                    i++;
                    remaining--;
                    if (remaining <= 0)
                        break;
                }

                if( successfulInference > 0 ) {
                    // Mean of the average and the minimum execution time
                    avgExecTime = (totalExecTime + successfulInference * minExecTime) / (2 * successfulInference);
                    // Detection runs have no accuracy check, so both factors are 1 and the score
                    // depends on speed alone.
                    if (mNeuralNet.getModelType() == NeuralNet.MODEL_TYPE.OBJECT_DETECTION) {
                        top1Accuracy = 1.0f;
                        top5Accuracy = 1.0f;
                    } else {
                        top1Accuracy = (correctTop1Prediction / (float) successfulInference);
                        top5Accuracy = (correctTop5Prediction / (float) successfulInference);
                    }
                    double d = avgExecTime / 1000.;
                    double fps = 1. / d;
                    Log.i(TAG, String.valueOf(fps));
                    Log.i(TAG, String.valueOf(Math.sqrt(fps)));
                    Log.i(TAG, String.valueOf(top1Accuracy));
                    Log.i(TAG, String.valueOf(top5Accuracy));
                    // The score is the square root of runs per second, times both accuracies,
                    // times 10000. Example: 90 ms gives d = 0.09 s and about 11.11 runs per
                    // second, whose root is about 3.333; with accuracies 0.8 and 0.95 the score is
                    // about 3.333 * 0.76 * 10000 = 25333.
                    score = (int) (Math.sqrt(fps) * top1Accuracy * top5Accuracy * 10000);
                    Log.i(TAG, "SCORE : " + String.valueOf(score));
                    totScore += score;
                } else {
                    // With no timed run, for example after STOP before the second image, the
                    // network adds nothing to totScore.
                    avgExecTime = 0;
                    top1Accuracy = 0.0f;
                    top5Accuracy = 0.0f;
                }
                // Only a network without a run error updates mScore and reports results. mScore
                // receives the running total, so it keeps earlier networks' scores even if a later
                // network fails.
                if (status.equals("")) {
                    mScore = totScore;
                    // Benchmark mode appends one record per network to remoteLog, which is sent
                    // later as part of the device upload.
                    if(mDevMode == false)
                        remoteLog += String.format( Locale.US, "'%s':{'score':%d, 'images':%d,'time':%d, avg':%d,'min':%d,'max':%d,'load':%d,'acc1':%f,'acc5':%f},\n",
                            nn.getName(), score, NUM_BENCHMARK_IMG, totalExecTime, avgExecTime, minExecTime, maxExecTime, loadingTime, top1Accuracy, top5Accuracy);
                    else {
                        // Total Image reports i, which counts timed runs plus images that threw.
                        String summary = "Total Image : " + Integer.toString(i) +
                                         "\nAverage Inference Time : " + Long.toString(avgExecTime) + " ms" +
                                         "\nMin/Max Inference Time : " + Long.toString(minExecTime) + " ms / " + Long.toString(maxExecTime) + " ms" +
                                         "\nModel Load Time :" + Long.toString(loadingTime) + " ms";
                        if (mNeuralNet.getModelType() == NeuralNet.MODEL_TYPE.IMAGE_CLASSIFY)
                            summary += "\nAccuracy : " + String.format(Locale.US, "%.2f", top1Accuracy * 100f) + " % (TOP1)," +
                                       "  " + String.format(Locale.US, "%.2f", 100f * top5Accuracy) + " % (TOP5)";
                        showSummary(summary);

                        Log.i(TAG, "successfulInference : " + Integer.toString(successfulInference));
                        // A per-model upload needs at least 100 timed runs, nonzero timings and a
                        // model that is not side-loaded. Otherwise a toast gives the first reason
                        // that applies, checked in the order side-loaded, too few runs, invalid
                        // timing. The button stays disabled during the upload until
                        // enableStartButton runs at the end of the task.
                        if (successfulInference >= 100 && avgExecTime != 0 && minExecTime != 0 && mNeuralNet.isSideLoaded() == false) {
                            disableStartButton();
                            sendModelResult(mNeuralNet, avgExecTime, minExecTime, maxExecTime, loadingTime,
                                    top1Accuracy, top5Accuracy, nnEnabled, successfulInference);
                        } else {
                            String text = "Result not sent to the server!";
                            if (mNeuralNet.isSideLoaded() == true)
                                text += " (Reason: Side Loaded)";
                            else if (successfulInference < 100) {
                                    text += " (Reason: Too few inference)";
                            } else if (avgExecTime == 0  || minExecTime == 0 ) {
                                text += "Invalid Result";
                            }
                            showToast(text);
                            Log.i(TAG, text);
                        }
                    }
                } else {
                    showSummary(status);
                    showToast(status);
                }

                mNeuralNet.close();
                mNeuralNet = null;
                // The model is closed before the interrupt check, so STOP still releases it; an
                // interrupt then skips the remaining networks.
                if( Thread.currentThread().isInterrupted() ) break;
            } // For each Network

            if (mDevMode == false) {
                // Only benchmark mode shows the final total in the score view.
                showScore(mScore);
                Log.i(TAG, remoteLog);
                // The device score is uploaded only outside developer mode, only when the total is
                // positive, and not after STOP.
                if(mScore > 0 && !Thread.currentThread().isInterrupted())
                    sendResult(mScore, remoteLog);
            }

            enableStartButton();
            Log.i(TAG, "Total Score : " + String.valueOf(mScore) );
        }

        /**
         * Called on the benchmark thread. The id returned by MLBenchServer.sendResult is passed to
         * ResultActivity as my_id together with the device_rank type.
         */
        private void sendResult(int score, String remoteLog) {
            int device_id = MLBenchServer.sendResult(score, remoteLog);
            Intent intent = new Intent(MainActivity.this, ResultActivity.class);
            intent.putExtra("my_id", device_id);
            intent.putExtra("type", "device_rank");
            startActivity(intent);
        }

        /**
         * The long timings are widened to the float parameters at the call. ResultActivity opens
         * with the returned id and the model_rank type.
         */
        private void sendModelResult(NeuralNet nn, float avgExecTime, float minExecTime, float maxExecTime,
                                     float loadingTime, float top1Accuracy, float top5Accuracy, boolean nnEnabled,
                                     int totalRun) {
            int device_id = MLBenchServer.sendModelResult(nn, avgExecTime, minExecTime, maxExecTime,
                    loadingTime, top1Accuracy, top5Accuracy, nnEnabled, totalRun);

            Intent intent = new Intent(MainActivity.this, ResultActivity.class);
            intent.putExtra("my_id", device_id);
            intent.putExtra("type", "model_rank");
            startActivity(intent);
        }

        /**
         * Each UI helper below posts its work with runOnUiThread, because this task runs on a
         * worker and views may be changed only on the UI thread; posted updates run later, in the
         * order they were posted.
         */
        private void showToast(String text) {
            MainActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(MainActivity.this, text, Toast.LENGTH_LONG).show();
                }
            });
        }

        /**
         * The score view doubles as the status line; size is in dp and color is a #RRGGBB string
         * for Color.parseColor.
         */
        private void showStatus(String text, int size, String color) {
            MainActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mTextViewScore.setVisibility(View.VISIBLE);
                    mTextViewScore.setTextColor(Color.parseColor(color));
                    mTextViewScore.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
                    mTextViewScore.setText(text);
                }
            });
        }

        /**
         * INVISIBLE keeps the view's space in the layout.
         */
        private void hideStatus() {
            MainActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mTextViewScore.setVisibility(View.INVISIBLE);
                }
            });
        }

        private void showScore(int score) {
           showStatus("Score : " + String.valueOf(score), 32, "#111111");
        }

        private void hideScore() {
            hideStatus();
        }

        private void showSummary(String sumText) {
            MainActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mTextViewSummary.setVisibility(View.VISIBLE);
                    mTextViewSummary.setText(sumText);
                }
            });
        }

        private void hideSummary() {
            MainActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mTextViewSummary.setVisibility(View.INVISIBLE);
                }
            });
        }

        private void disableStartButton() {
            MainActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mStartButton.setEnabled(false);
                }
            });
        }

        /**
         * Restores the START text, re-enables the button and drops the keep-screen-on flag added
         * when the run started.
         */
        private void enableStartButton() {
            MainActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mStartButton.setText(R.string.start);
                    mStartButton.setEnabled(true);
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            });
        }

        private void showGeneratedImage( final Bitmap bitmap, final InferenceResult result, final NeuralNet neuralNet ) {
            MainActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showGeneratedImageInternal( bitmap, result, neuralNet );
                }
            });
        }

        /**
         * Runs on the UI thread. Shows the generated image in the full-size view, its pixels in
         * the order the input was written; float outputs are in the input's (v - 128) / 128 scale.
         */
        private void showGeneratedImageInternal( final Bitmap bitmap, final InferenceResult result, final NeuralNet neuralNet ) {
            int[] pixels = new int[neuralNet.getXres() * neuralNet.getYres()];
            int[] rgb = new int[3];
            int n = 0;
            for (int i = 0; i < neuralNet.getXres(); ++i) {
                for (int j = 0; j < neuralNet.getYres(); ++j) {
                    for (int c = 0; c < 3; ++c) {
                        // Float example: -1.0 maps to 0, 0.0 to 128, and 1.0 to 256, which is
                        // clamped to 255. Byte outputs are read unsigned, so a stored -1 becomes
                        // 255.
                        if (result.ganOutputFloat != null)
                            rgb[c] = Math.max(0, Math.min(255, (int) (result.ganOutputFloat[0][i][j][c] * 128 + 128)));
                        else
                            rgb[c] = result.ganOutput[0][i][j][c] & 0xFF;
                    }
                    pixels[n++] = Color.rgb(rgb[0], rgb[1], rgb[2]);
                }
            }
            mImageViewFull.setImageBitmap(Bitmap.createBitmap(pixels, neuralNet.getXres(), neuralNet.getYres(), Bitmap.Config.ARGB_8888));
        }

        /**
         * Posts the detection drawing to the UI thread; the Internal variant touches views
         * directly.
         */
        private void showDetectedObjects( final Bitmap bitmap, final InferenceResult result ) {
            MainActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showDetectedObjectsInternal( bitmap, result );
                }
            });
        }

        /**
         * Draws each recognition with confidence of at least 0.5 onto a copy of the input, using a
         * translucent green fill, a solid green title bar, white label text and a green outline.
         * The same boxes are listed as text lines in the summary; lower-confidence recognitions
         * are neither drawn nor listed.
         */
        private void showDetectedObjectsInternal( final Bitmap bitmap, final InferenceResult result ) {
            RectF location;

            final List<InferenceResult.Recognition> mappedRecognitions = new LinkedList<InferenceResult.Recognition>();
            final Bitmap bitmapWithBoundingBox = Bitmap.createBitmap(bitmap);
            Canvas canvas = new Canvas(bitmapWithBoundingBox);
            Paint paintTransparentFill = new Paint();
            Paint paintGreenStroke = new Paint();
            Paint paintGreenFill = new Paint();
            Paint paintText = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
            paintTransparentFill.setColor(Color.GREEN);
            paintTransparentFill.setStyle(Paint.Style.FILL);
            paintTransparentFill.setAlpha(40);
            paintGreenStroke.setColor(Color.GREEN);
            paintGreenStroke.setStyle(Paint.Style.STROKE);
            paintGreenStroke.setStrokeWidth(2);
            paintGreenStroke.setAlpha(200);
            paintGreenFill.setColor(Color.GREEN);
            paintGreenFill.setStyle(Paint.Style.FILL);
            paintGreenFill.setAlpha(200);

            paintText.setColor(Color.WHITE);
            int padX = 2, padY = 5;
            String title,txt;
            int szFont=9;
            txt = "";
            for( InferenceResult.Recognition objRec : result.recognitions ) {
                location = objRec.getLocation();
                title = objRec.getTitle() + " " + String.format(Locale.US, "%.2f", objRec.getConfidence());

                // The title bar is 15 pixels tall, sits just above the box, and is 5 pixels wide
                // per character; for example, the title dog 0.87 has 8 characters and gets a
                // 40-pixel bar.
                RectF titleRect = new RectF(location.left, location.top - 15,
                             location.left + 5*(title.length()), location.top);
                if( location != null && objRec.getConfidence() >= 0.5f) {
                    // One line per drawn box; for example, confidence 0.873 prints as 87.3%,
                    // followed by the title and the corners truncated to int.
                    txt = txt + String.format("%2.1f%% %s (%d,%d),(%d,%d)\n",
                            objRec.getConfidence()*100, objRec.getTitle(),
                            (int)location.left, (int)location.top, (int)location.right, (int)location.bottom);
                    canvas.drawRect(location, paintTransparentFill);
                    canvas.drawRect(titleRect,paintGreenFill);
                    paintText.setTextSize(szFont);
                    canvas.drawText(title, location.left+padX, location.top-padY, paintText);
                    canvas.drawRect(location, paintGreenStroke);
                    objRec.setLocation(location);
                    mappedRecognitions.add(objRec);

                    // The view is set again after each drawn box, each time to the same bitmap, so
                    // it ends up showing every box. When no box passes the threshold, the view
                    // keeps the raw image that showImage set earlier.
                    MainActivity.this.mImageViewFull.setImageDrawable(new BitmapDrawable(getResources(), bitmapWithBoundingBox));
                }
            }
            showSummary(txt);
        }

        /**
         * An index of MAXIMG or above shows the resource in the full-size view on a white
         * background and makes that view visible. A thumbnail index hides the full-size view so
         * that the grid shows.
         */
        private void showImage(final int id, final int index) {
            MainActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (index >= MAXIMG) {
                        if( mImageViewFull.getVisibility() == View.INVISIBLE )
                            mImageViewFull.setVisibility(View.VISIBLE);
                        mImageViewFull.setImageResource(id);
                        mImageViewFull.setBackgroundColor(Color.WHITE);
                    } else {
                        if( mImageViewFull.getVisibility() == View.VISIBLE )
                            mImageViewFull.setVisibility(View.INVISIBLE);
                        mImageView[index].setImageResource(id);
                    }
                }
            });
        }

        private void showText(String text, int index) {
            showText(text, index, "#000000");
        }

        /**
         * Indexes at or above MAXIMG are ignored, so full-size images get no label.
         */
        private void showText(String text, int index, String color) {
            MainActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (index < MAXIMG) {
                        mTextView[index].setTextColor(Color.parseColor(color));
                        mTextView[index].setText(text);
                    }
                }
            });
        }
    }

    /**
     * Back closes an open drawer first and leaves the activity only when the drawer is already
     * closed.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * No menu resource is inflated here.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    /**
     * No item ids are handled here; every selection goes to the default handling.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * INVISIBLE keeps the hidden controls' space, so switching modes does not move other views.
     * Must run after initNNSpinner, which assigns mNNSpinner.
     */
    private void showHideDevOptions(boolean perform)
    {
        int newView = perform ? View.VISIBLE : View.INVISIBLE;

        Log.i(TAG,"Setting dev options " + String.valueOf(newView));

        mCheckBoxUseNN.setVisibility(newView);
        mCheckBoxGPUDelegate.setVisibility(newView);
        mEditTextNumImg.setVisibility(newView);
        mNNSpinner.setVisibility(newView);
        mTextNumImg.setVisibility(newView);
        mTextSelectNet.setVisibility(newView);
    }

    /**
     * The rank entry opens ResultActivity with my_id 0 and device_rank. The developer entry flips
     * mDevMode, mirrors it on the switch and shows or hides the developer controls; nothing
     * changes if the switch view is not found. The drawer closes for any item, and returning true
     * marks the item as handled.
     */
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        int iid = item.getItemId();
        Log.i(TAG,"onNavigationItemSelected("+String.valueOf(iid)+")");
        if (iid == R.id.nav_rank ) {
            Intent intent = new Intent(this, ResultActivity.class);
            intent.putExtra("my_id",0);
            intent.putExtra("type","device_rank");
            this.startActivity(intent);
        }
        else if (iid == R.id.app_bar_switch_devmode ) {
            final Switch devmodeSwitch = findViewById(R.id.switch_devmode);
            if (devmodeSwitch != null) {
                mDevMode = !mDevMode;
                devmodeSwitch.setChecked(mDevMode);
                showHideDevOptions(mDevMode);
            }
            else
                Log.i(TAG,"devmodeSwitch is null!!! ");
        }

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }
}
