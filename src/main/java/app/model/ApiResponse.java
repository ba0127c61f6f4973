package app.model;

/**
 * The decrypted answer of otp_getGenericQrCode: a status and, on success, the activation QR.
 */
public class ApiResponse {

    private String status;
    private String data;

    public String getStatus() { return status; }
    public String getData() { return data; }
}
