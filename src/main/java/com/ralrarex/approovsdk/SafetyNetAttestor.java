/*
 * Runs a SafetyNet attestation synchronously and exposes the outcome as a status code and a
 * message. attest marks the status pending (-33), decodes the base64 nonce, checks that Google
 * Play services is available and calls the SafetyNet client, blocking on a latch for up to ten
 * seconds while the success or failure listener records the result. On success the status becomes
 * 0 and getErrorMessage returns the JWS result; on failure it returns an error description.
 * Listeners run on the main application thread, so calling attest there leaves them unable to fire
 * until the wait times out.
 */
package com.ralrarex.approovsdk;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.safetynet.SafetyNet;
import com.google.android.gms.safetynet.SafetyNetApi;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

class SafetyNetAttestor {
    private Context context;
    /**
     * Volatile so that writes by the listeners and by attest are visible to getStatus callers on
     * other threads.
     */
    private volatile int status;
    private String errorMessage;

    SafetyNetAttestor(Context context) {
        this.context = context;
        this.status = 0;
        this.errorMessage = null;
    }

    // handle SafetyNet attestation
    private int safetyNetAttest(byte[] nonce, String gcpProjectNumber) {
        // lock with a latch until call returns
        final CountDownLatch latch = new CountDownLatch(1);

        // call safetynet
        try {
            SafetyNet.getClient(this.context)
                    .attest(nonce, gcpProjectNumber)
                    .addOnSuccessListener(new OnSuccessListener<SafetyNetApi.AttestationResponse>() {
                        @Override
                        public void onSuccess(SafetyNetApi.AttestationResponse attestationResponse) {
                            // After a timeout or interrupt attest overwrites the pending value, so
                            // a late callback is ignored instead of replacing the reported result.
                            if (status != -33)
                                return;     // the wait has already ended
                            errorMessage = attestationResponse.getJwsResult();
                            status = 0;
                            // Counting down only after the fields are written lets the waiting
                            // thread read them once await returns.
                            latch.countDown();
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            if (status != -33)
                                return;     // the wait has already ended
                            status = -36;   // exception
                            errorMessage = e.getMessage();
                            if (e instanceof ApiException) {
                                ApiException apiException = (ApiException) e;
                                // For Play services API errors the message combines the readable
                                // status code name with the exception text.
                                errorMessage = CommonStatusCodes.getStatusCodeString((apiException.getStatusCode())) +
                                        " (" + apiException.getMessage() + ")";
                            } else
                                errorMessage = e.getMessage();
                            latch.countDown();
                        }
                    });
            boolean result;
            try {
                result = latch.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                errorMessage = e.getMessage();
                return -35;     // interrupted while waiting
            }
            // await returns false when ten seconds pass without either listener firing.
            if (!result)
                return -34;     // timed out
            return status;

        } catch (Exception e) {
            errorMessage = e.getMessage();
            return -36;         // exception
        }
    }

    int getStatus() {
        return this.status;
    }

    void attest(String gcpProjectNumber, String nonceBase64) {
        status = -33;           // pending
        errorMessage = null;

        // decode nonce
        byte[] nonce = Base64Util.decode(nonceBase64);
        if (nonce == null) {
            status = -45;       // nonce could not be decoded
            return;
        }
        try {
            GoogleApiAvailability googleApiAvailability =
                    GoogleApiAvailability.getInstance();
            if (googleApiAvailability == null)
                status = -38;   // no GoogleApiAvailability
            else {
                int errorCode = googleApiAvailability.isGooglePlayServicesAvailable(context);
                if (errorCode != ConnectionResult.SUCCESS)
                    status = -37;   // Google Play services not available
                else
                    status = safetyNetAttest(nonce, gcpProjectNumber);
            }
        } catch (NoClassDefFoundError e) {
            // Thrown when the Play services classes are absent at runtime, reported the same as a
            // missing GoogleApiAvailability.
            status = -38;
        } catch (Exception e) {
            status = -36;
        }
    }

    String getErrorMessage() {
        return this.errorMessage;
    }

}
