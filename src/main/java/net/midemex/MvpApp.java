package net.midemex;

import android.app.Application;

import com.facebook.FacebookSdk;
import com.google.firebase.FirebaseApp;

import net.midemex.data.DataManager;
import net.midemex.data.SharedPrefsHelper;
import net.midemex.model.AddressModel;
import net.midemex.service.AttendanceService;
import net.midemex.service.ClassificatorsFormService;
import net.midemex.service.ConfigService;
import net.midemex.service.SolicitationService;

/**
 * The application: holds the services that every screen shares, and initialises Firebase and the
 * Facebook SDK from the app's resources, as the phone build's plugins would.
 */
public class MvpApp extends Application {

    private DataManager dataManager;
    private ConfigService configService;
    private AttendanceService attendanceService;
    private SolicitationService solicitationService;
    private ClassificatorsFormService classificatorsFormService;
    private AddressModel initAddressModel = new AddressModel("init");
    private AddressModel destinationAddressModel = new AddressModel("destiny");

    @Override
    public void onCreate() {
        super.onCreate();
        FirebaseApp.initializeApp(this);
        FacebookSdk.setApplicationId(getString(R.string.facebook_app_id));
        FacebookSdk.setClientToken(getString(R.string.facebook_client_token));
        FacebookSdk.sdkInitialize(this);

        dataManager = new DataManager(new SharedPrefsHelper(this));
        configService = new ConfigService();
        attendanceService = new AttendanceService(dataManager, configService);
        solicitationService = new SolicitationService(dataManager, configService);
        classificatorsFormService = new ClassificatorsFormService(dataManager, "");
        configService.load();
    }

    public DataManager getDataManager() {
        return dataManager;
    }

    public ConfigService getConfigService() {
        return configService;
    }

    public AttendanceService getAttendanceService() {
        return attendanceService;
    }

    public SolicitationService getSolicitationService() {
        return solicitationService;
    }

    public ClassificatorsFormService getClassificatorsFormService() {
        return classificatorsFormService;
    }

    public void setClassificatorsFormService(ClassificatorsFormService classificatorsFormService) {
        this.classificatorsFormService = classificatorsFormService;
    }

    public AddressModel getInitAddressModel() {
        return initAddressModel;
    }

    public AddressModel getDestinationAddressModel() {
        return destinationAddressModel;
    }
}
