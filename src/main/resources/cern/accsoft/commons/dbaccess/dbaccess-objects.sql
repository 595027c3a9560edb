-- Database objects that the library needs in the schema of its user (Oracle SQL*Plus script).
--  * TABLE_OF_VARCHAR and TABLE_OF_NUMBER: the collection types bound by DaoHelper.inClause, the setters
--    of cern.accsoft.commons.dbaccess.setter and read with TABLE(CAST(:param AS TABLE_OF_...)).
--  * COM_BIG_BROTHER: records which client calls which method for the session (DefaultBigBrotherExecutor).

CREATE OR REPLACE TYPE TABLE_OF_VARCHAR AS TABLE OF VARCHAR2(4000);
/

CREATE OR REPLACE TYPE TABLE_OF_NUMBER AS TABLE OF NUMBER;
/

CREATE OR REPLACE PACKAGE COM_BIG_BROTHER AS
    -- Records the client (user, application, ip address, host name) and its action for the session.
    PROCEDURE SET_CLIENT_APP_INFO(I_USERNAME IN VARCHAR2, I_APP_NAME IN VARCHAR2, I_IP_ADDRESS IN VARCHAR2,
                                  I_HOST_NAME IN VARCHAR2, I_CURR_ACTION IN VARCHAR2);
    -- Resets what SET_CLIENT_APP_INFO recorded for the session.
    PROCEDURE CLEAR_CLIENT_APP_INFO;
END COM_BIG_BROTHER;
/

CREATE OR REPLACE PACKAGE BODY COM_BIG_BROTHER AS
    PROCEDURE SET_CLIENT_APP_INFO(I_USERNAME IN VARCHAR2, I_APP_NAME IN VARCHAR2, I_IP_ADDRESS IN VARCHAR2,
                                  I_HOST_NAME IN VARCHAR2, I_CURR_ACTION IN VARCHAR2) IS
    BEGIN
        DBMS_SESSION.SET_IDENTIFIER(I_USERNAME);
        -- the action is at most 32 characters (DefaultBigBrotherExecutor.SIGNATURE_MAX_SIZE)
        DBMS_APPLICATION_INFO.SET_MODULE(I_APP_NAME, SUBSTR(I_CURR_ACTION, 1, 32));
        DBMS_APPLICATION_INFO.SET_CLIENT_INFO(I_IP_ADDRESS || ' ' || I_HOST_NAME);
    END SET_CLIENT_APP_INFO;

    PROCEDURE CLEAR_CLIENT_APP_INFO IS
    BEGIN
        DBMS_SESSION.CLEAR_IDENTIFIER;
        DBMS_APPLICATION_INFO.SET_MODULE(NULL, NULL);
        DBMS_APPLICATION_INFO.SET_CLIENT_INFO(NULL);
    END CLEAR_CLIENT_APP_INFO;
END COM_BIG_BROTHER;
/
