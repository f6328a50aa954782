/*
 * Plain holder that SharedPrefrenceHelper turns to and from JSON with Gson under one preference
 * key. getSettingModel hands out a new instance when nothing is stored, so callers always get a
 * model. Setters change only this object; a change lasts once the model is passed to
 * putSettingModel.
 */
package base.miscutilities;

/**
 * The signed-in user's profile and choices, kept by SharedPrefrenceHelper.
 */
public class SettingsModel {

    /**
     * Every text field starts empty rather than null, so a fresh model, or one read from JSON
     * lacking a field, gives empty text to callers.
     */
    private String name = "";
    private String email = "";
    private String mobile = "";
    private String address = "";
    private String phone = "";
    /**
     * The password is kept in the same JSON string as the rest of the model.
     */
    private String password = "";
    private String userServerID = "";
    private String paymentType = "";
    private String vehicleType = "";
    private String accountNo = "";
    private String accountWebID = "";
    private String loginID = "";
    /**
     * False until setVerified is called or a stored model carries true.
     */
    private boolean verified;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getUserServerID() {
        return userServerID;
    }

    public void setUserServerID(String userServerID) {
        this.userServerID = userServerID;
    }

    public String getPaymentType() {
        return paymentType;
    }

    public void setPaymentType(String paymentType) {
        this.paymentType = paymentType;
    }

    public String getVehicleType() {
        return vehicleType;
    }

    public void setAccountNo(String accountNo) {
        this.accountNo = accountNo;
    }

    public String getAccountWebID() {
        return accountWebID;
    }

    public void setAccountWebID(String accountWebID) {
        this.accountWebID = accountWebID;
    }

    public void setLoginID(String loginID) {
        this.loginID = loginID;
    }

    public boolean isVerified() {
        return verified;
    }

    public void setVerified(boolean verified) {
        this.verified = verified;
    }
}
