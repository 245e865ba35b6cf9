/*
 * Called on PairingSession's worker thread. pairingDidFinish gets the same secret bytes the
 * session has just sent to the TV, and pairingDidFail can follow any step.
 */
package control;

import command.ServiceError;

/**
 * What remote.PairingSession reports: started, the TV shows the PIN, paired (with the secret), failed.
 */
public interface PairingListener {
    void pairingDidStart();

    void pairingNotifyUser();

    void pairingDidFinish(byte[] secret);

    void pairingDidFail(ServiceError error);
}
