// Stand-in of the platform class kd.bos.entity.devportal.AppFunctionPacketElement, for this project's callers.
package kd.bos.entity.devportal;

/** A function group of an app. */
public class AppFunctionPacketElement {

    private final String id;
    private final String number;

    public AppFunctionPacketElement(String id, String number) {
        this.id = id;
        this.number = number;
    }

    public String getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }
}
