package cn.pedant.SweetAlert;

import java.io.Serializable;

/** A fare quote for one vehicle type. The app only declares lists of it (HomeSelection). */
public class AnyVehicleFareModel implements Serializable {
}
