/*
 * Copies camera settings between the ONVIF camera module's model class and the app's dao Camera,
 * one field at a time. The module-to-dao direction copies name, address, central-address flag,
 * port, path, login and password, and does not set number. The dao-to-module direction passes
 * those seven fields plus number to the module constructor.
 */
package pl.bralelix.versacontrol.util;

import java.util.ArrayList;

import pl.bralelix.versacontrol.dao.Camera;

public class CameraConverter {

    public static Camera fromCameraModuleSingle(pl.bralelix.onvifcamera.model.Camera camera){
        Camera dbCamera = new Camera();

        dbCamera.setName(camera.getName());
        dbCamera.setAddress(camera.getAddress());
        dbCamera.setUseCentralAddress(camera.getUseCentralAddress());
        dbCamera.setPort(camera.getPort());
        dbCamera.setPath(camera.getPath());
        dbCamera.setLogin(camera.getLogin());
        dbCamera.setPassword(camera.getPassword());

        return dbCamera;
    }

    /**
     * Produces one dao camera for each input, in the same order; a null list throws
     * NullPointerException in the for-each.
     */
    public static ArrayList<Camera> fromCameraModuleArray(ArrayList<pl.bralelix.onvifcamera.model.Camera> cameras){
        ArrayList<Camera> dbCams = new ArrayList<>();
        for (pl.bralelix.onvifcamera.model.Camera camera : cameras){
            dbCams.add(fromCameraModuleSingle(camera));
        }
        return dbCams;
    }

    public static pl.bralelix.onvifcamera.model.Camera fromDbCamera(Camera camera){
        // Arguments are passed by position, so this order has to follow the module Camera
        // constructor's parameter order.
        return new pl.bralelix.onvifcamera.model.Camera(
                camera.getName(),
                camera.getAddress(),
                camera.getUseCentralAddress(),
                camera.getPort(),
                camera.getPath(),
                camera.getLogin(),
                camera.getPassword(),
                camera.getNumber()
        );
    }
}
