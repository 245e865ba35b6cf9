/*
 * Switches the device off or on, reporting to a listener; PowerStatus names three power states.
 */
package capability;

import listeners.ResponseListener;

public interface PowerControl extends Capability {
    enum PowerStatus {
        ActivePowerStatus, OffPowerStatus, StandByPowerStatus
    }

    void powerOff(ResponseListener<Object> listener);

    void powerOn(ResponseListener<Object> listener);
}
