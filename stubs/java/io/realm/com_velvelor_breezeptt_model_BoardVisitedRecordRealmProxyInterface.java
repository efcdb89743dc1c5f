// Stand-in for Realm Java: the accessor interface Realm generates for model class
// com.velvelor.breezeptt.model.BoardVisitedRecord (its realmGet$/realmSet$ methods).
package io.realm;

public interface com_velvelor_breezeptt_model_BoardVisitedRecordRealmProxyInterface {
    String realmGet$pttHost();
    void realmSet$pttHost(String value);
    String realmGet$userid();
    void realmSet$userid(String value);
    long realmGet$dateTime();
    void realmSet$dateTime(long value);
    String realmGet$boardName();
    void realmSet$boardName(String value);
}
