package install;

/**
 * Stand-in for the profile installer library's result callback, which ProfileInstallCallback
 * implements.
 */
public interface InstallResultListener {
    void onResultCode(int resultCode, Object data);

    void logCompressedProfile();
}
