/*
 * Drives account sign-up against a remote user service in two asynchronous steps that share one
 * result listener. buildCreateAccountParameters gathers the form fields into a map.
 * validateCreateAccount posts that map as JSON to the validation endpoint and reports either
 * success or a list of per-field errors. createAccount posts the same kind of map to the users
 * endpoint and hands back selected session fields. Both requests read their base URL, version and
 * app id from UplayData.INSTANCE, and their outcomes reach the caller only through the listener
 * set with setCreateAccountServiceCallback.
 */
package com.seldato.services;

import com.seldato.client.createAccount.AccountInfoError;
import com.seldato.client.createAccount.AccountInfoErrorCode;
import com.seldato.general.UplayData;
import com.seldato.httpservices.HttpRequest;
import com.seldato.httpservices.HttpResponse;
import com.seldato.services.responses.CreateAccountServiceResponse;
import com.seldato.services.responses.ServiceResponse;
import com.seldato.tools.LogUplay;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CreateAccountService
{
    /**
     * Receives every validation and creation outcome. The response handlers call it without a null
     * check, so it has to be set before a request completes.
     */
    private CreateAccountServiceResponse mCreateAccountServiceCallback;
    private ServiceResponse mServiceCallback;

    public void setCreateAccountServiceCallback(CreateAccountServiceResponse pCreateAccountServiceCallback) {
        this.mCreateAccountServiceCallback = pCreateAccountServiceCallback;
    }

    /**
     * Posts pParameters as a JSON object to base URL plus version plus /users/validateCreation and
     * returns at once. The outcome arrives later through onValidationTaskComplete as
     * VALIDATION_SUCCESS, VALIDATION_FAILED or VALIDATION_SERVICE_FAILED. Each map entry becomes
     * one property of the body, so a map from buildCreateAccountParameters yields keys such as
     * email, username and password.
     */
    public void validateCreateAccount(HashMap<String, String> pParameters) {
        UplayData data = UplayData.INSTANCE;
        String url = data.ubiServicesUrl + data.ubiServicesVersion + "/users/validateCreation";
        LogUplay.d("AuthenticationService : url at ", url);
        HttpRequest request = new HttpRequest(url);
        request.setmHttpMethod("POST");
        request.setHttpHeader("Content-Type", "application/json");
        request.setHttpHeader("Ubi-AppId", data.gameGenomeId);
        JSONObject jsonObject = new JSONObject(pParameters);
        request.setmRequestBody(jsonObject.toString());

        request.setmCallback(new HttpResponse() {
            @Override
            public void onTaskComplete(String result) {
                // A null or empty body means there is no usable reply, so it is reported as a
                // service failure rather than as a validation failure.
                if (result == null || result.length() <= 0) {
                    mCreateAccountServiceCallback.onValidationTaskComplete("VALIDATION_SERVICE_FAILED", null);
                } else {
                    LogUplay.w("Validate create account response at", result);
                    try {
                        UplayData data = UplayData.INSTANCE;
                        JSONObject createAccountJSON = new JSONObject(result);
                        // isNull is true both when validationReports is absent and when it is JSON
                        // null, and either case counts as success. Any non-null array, even an
                        // empty one, is reported as VALIDATION_FAILED.
                        if (!createAccountJSON.isNull("validationReports")) {
                            JSONArray arrayErrors = createAccountJSON.getJSONArray("validationReports");
                            ArrayList<AccountInfoError> accountInfoErrors = new ArrayList<AccountInfoError>();
                            AccountInfoError accountInfoError;
                            // Builds one AccountInfoError per report, and fields that are missing
                            // or null in a report stay unset on its object. For example, two
                            // reports where the first has only Field and Message produce a list of
                            // two errors, and the first one has no code or suggestion.
                            for (int i = 0; i < arrayErrors.length(); i++) {
                                JSONObject errorJson = arrayErrors.getJSONObject(i);
                                accountInfoError = new AccountInfoError();
                                if (!errorJson.isNull("ErrorCode")) {
                                    // The numeric ErrorCode is turned into an AccountInfoErrorCode
                                    // through swigToEnum. If the value is not a number, getInt
                                    // throws, and the catch below turns that into
                                    // VALIDATION_SERVICE_FAILED.
                                    accountInfoError.setErrorCode(AccountInfoErrorCode.swigToEnum(errorJson.getInt("ErrorCode")));
                                }
                                if (!errorJson.isNull("Field")) {
                                    accountInfoError.setField(errorJson.getString("Field"));
                                }
                                if (!errorJson.isNull("FieldValueSuggestion")) {
                                    accountInfoError.setValueSuggestion(errorJson.getString("FieldValueSuggestion"));
                                }
                                if (!errorJson.isNull("Message")) {
                                    accountInfoError.setMessage(errorJson.getString("Message"));
                                }
                                accountInfoErrors.add(accountInfoError);
                            }
                            mCreateAccountServiceCallback.onValidationTaskComplete("VALIDATION_FAILED", accountInfoErrors);
                        } else {
                            mCreateAccountServiceCallback.onValidationTaskComplete("VALIDATION_SUCCESS", null);
                        }
                    } catch (Exception e) {
                        // Any parse or conversion failure drops the partial list and reports a
                        // service failure with no errors.
                        mCreateAccountServiceCallback.onValidationTaskComplete("VALIDATION_SERVICE_FAILED", null);
                    }
                }
            }
        });
        request.execute();
    }

    /**
     * Packs the sign-up form into the body keys that both request methods send. Age, country and
     * the opt-in values pass through as the strings given, and null arguments are stored as null
     * map values.
     */
    public HashMap<String, String> buildCreateAccountParameters(String pEmail, String pUserName, String pPassword,
                                                               String pCountry, String pAge, String pLegalOptInKey,
                                                               String pCommunicationOptIn, String pCommunicationThirdPartyOptIn) {
        HashMap<String, String> parameters = new HashMap<String, String>();
        parameters.put("email", pEmail);
        parameters.put("username", pUserName);
        parameters.put("password", pPassword);
        parameters.put("age", pAge);
        parameters.put("country", pCountry);
        // The body key is legalOptinsKey, which is spelled differently from the parameter name.
        parameters.put("legalOptinsKey", pLegalOptInKey);
        parameters.put("communicationOptIn", pCommunicationOptIn);
        parameters.put("communicationThirdPartyOptIn", pCommunicationThirdPartyOptIn);
        if (parameters.isEmpty()) {
            parameters = null;
        }

        return parameters;
    }

    /**
     * Posts the sign-up map as JSON to base URL plus version plus /users and returns at once. The
     * outcome arrives through onCreateAccountTaskComplete as CREATE_ACCOUNT_SUCCESS with a field
     * map, or CREATE_ACCOUNT_FAILED with null.
     */
    public void createAccount(HashMap<String, String> pParameters) {
        UplayData data = UplayData.INSTANCE;
        String url = data.ubiServicesUrl + data.ubiServicesVersion + "/users";
        LogUplay.d("AuthenticationService : url at ", url);
        HttpRequest request = new HttpRequest(url);
        request.setmHttpMethod("POST");
        request.setHttpHeader("Content-Type", "application/json");
        request.setHttpHeader("Ubi-AppId", data.gameGenomeId);
        // Unlike the validation request, this one also sends the requested platform type header.
        request.setHttpHeader("Ubi-RequestedPlatformType", "uplay");
        JSONObject jsonObject = new JSONObject(pParameters);
        request.setmRequestBody(jsonObject.toString());

        request.setmCallback(new HttpResponse() {
            @Override
            public void onTaskComplete(String result) {
                if (result == null || result.length() <= 0) {
                    mCreateAccountServiceCallback.onCreateAccountTaskComplete("CREATE_ACCOUNT_FAILED", null);
                } else {
                    // The response carries session tickets and tokens, so only its size is logged
                    LogUplay.w("Create account response at", String.valueOf(result.length()));
                    try {
                        JSONObject createAccountJSON = new JSONObject(result);
                        // Collects up to nine known response fields as strings. Keys that are
                        // absent or null in the reply are left out of the map rather than stored
                        // as null.
                        Map<String, Object> dataMap = new HashMap<String, Object>();
                        String value = null;
                        if (!createAccountJSON.isNull("ticket")) {
                            value = createAccountJSON.getString("ticket");
                            dataMap.put("ticket", value);
                        }
                        if (!createAccountJSON.isNull("hasAcceptedLegalOptins")) {
                            value = createAccountJSON.getString("hasAcceptedLegalOptins");
                            dataMap.put("hasAcceptedLegalOptins", value);
                        }
                        if (!createAccountJSON.isNull("sessionId")) {
                            value = createAccountJSON.getString("sessionId");
                            dataMap.put("sessionId", value);
                        }
                        if (!createAccountJSON.isNull("userId")) {
                            value = createAccountJSON.getString("userId");
                            dataMap.put("userId", value);
                        }
                        if (!createAccountJSON.isNull("token")) {
                            value = createAccountJSON.getString("token");
                            dataMap.put("token", value);
                        }

                        if (!createAccountJSON.isNull("username")) {
                            value = createAccountJSON.getString("username");
                            dataMap.put("username", value);
                        }
                        if (!createAccountJSON.isNull("expiration")) {
                            value = createAccountJSON.getString("expiration");
                            dataMap.put("expiration", value);
                        }
                        if (!createAccountJSON.isNull("accountIssues")) {
                            value = createAccountJSON.getString("accountIssues");
                            dataMap.put("accountIssues", value);
                        }
                        if (!createAccountJSON.isNull("profileId")) {
                            value = createAccountJSON.getString("profileId");
                            dataMap.put("profileId", value);
                        }
                        // A reply that parses but carries none of the nine fields is treated as
                        // failure. For example, {} gives an empty map and CREATE_ACCOUNT_FAILED,
                        // while {"ticket":"t"} alone gives a one-entry map and success.
                        if (dataMap.isEmpty()) {
                            mCreateAccountServiceCallback.onCreateAccountTaskComplete("CREATE_ACCOUNT_FAILED", null);
                        } else {
                            mCreateAccountServiceCallback.onCreateAccountTaskComplete("CREATE_ACCOUNT_SUCCESS", dataMap);
                        }
                    } catch (Exception e) {
                        // Malformed JSON, or a value that getString cannot read, drops the partial
                        // map and reports failure.
                        mCreateAccountServiceCallback.onCreateAccountTaskComplete("CREATE_ACCOUNT_FAILED", null);
                    }
                }
            }
        });
        request.execute();
    }
}
