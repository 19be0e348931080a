/*
 * Decides how an error message is shown. Each known error is mapped, by error code or by
 * message-catalog name, to a FlagState with a display kind and a locked flag, and both tables are
 * filled once by the constructor. applyPolicy finds the state for an operation through stateFor,
 * turns a locked state into a box display, then shows the resolved text in a box over the
 * registry's view or on the status line. Operations with no mapping are not shown and yield null.
 */
package app.session.state;

import app.command3.ConfigNode;
import app.command3.ConfigValue;
import app.common.CommonUtils;
import app.common.MessageCatalog;
import app.common.StatusKind;
import app.dataview.RowController;
import app.db.cursor.model.ErrorCode;
import app.db.session.DatabaseError;

import java.util.Hashtable;

public class ErrorPolicy {

    /**
     * Null until setRegistry; applyPolicy reads its view whenever it shows a box, so it must be
     * set before any box-displayed error arrives.
     */
    private RowController registry;
    /**
     * Both tables stay null until initStates, which the constructor calls before anything else can
     * read them.
     */
    private Hashtable<ErrorCode, FlagState> codeStates = null;
    private Hashtable<String, FlagState> nameStates = null;

    public ErrorPolicy() {
        initStates();
    }


    /**
     * A plain FlagState shows on the status line and is unlocked; setLocked(true) sends that error
     * to a box instead. For example BAD_INI, locked, appears in a box, while RECORD_LOCKED, left
     * as built, appears as status text.
     */
    private void initStates() {
        codeStates = new Hashtable<ErrorCode, FlagState>();
        FlagState es0 = new FlagState();
        es0.setLocked(true);
        codeStates.put(ErrorCode.TRANSACTION_ABORT, es0);

        FlagState es1 = new FlagState();
        es1.setLocked(true);
        codeStates.put(ErrorCode.FATAL, es1);

        FlagState es2 = new FlagState();
        es2.setLocked(true);
        codeStates.put(ErrorCode.BAD_INI, es2);

        FlagState es3 = new FlagState();
        es3.setLocked(true);
        codeStates.put(ErrorCode.BAD_NAME, es3);

        FlagState es4 = new FlagState();
        codeStates.put(ErrorCode.STRING_BAD_NAME, es4);

        FlagState es5 = new FlagState();
        es5.setLocked(true);
        codeStates.put(ErrorCode.BAD_CREATE, es5);

        FlagState es6 = new FlagState();
        es6.setLocked(true);
        codeStates.put(ErrorCode.DAMAGED, es6);

        FlagState es7 = new FlagState();
        codeStates.put(ErrorCode.RECORD_LOCKED, es7);

        FlagState es8 = new FlagState();
        codeStates.put(ErrorCode.RECORD_LOCKED_NOW, es8);

        FlagState esA = new FlagState();
        codeStates.put(ErrorCode.RECORD_LOCKED_NO_BUF, esA);

        FlagState esB = new FlagState();
        codeStates.put(ErrorCode.UNLOCKED, esB);

        FlagState esC = new FlagState();
        esC.setLocked(true);
        codeStates.put(ErrorCode.BAD_OPEN, esC);


        FlagState esD = new FlagState();
        esD.setLocked(true);
        codeStates.put(ErrorCode.BAD_CLOSE, esD);

        FlagState esE = new FlagState();
        codeStates.put(ErrorCode.FILE_LOCKED, esE);

        FlagState esF = new FlagState();
        codeStates.put(ErrorCode.RESOURCE_LOCKED, esF);

        FlagState esG = new FlagState();
        codeStates.put(ErrorCode.NO_DEF, esG);

        FlagState esH = new FlagState();
        codeStates.put(ErrorCode.DUPLICATE_KEY, esH);


        // READ_ONLY reaches a box through its status rather than the lock; in applyPolicy the
        // effect is the same, since a box status needs no override.
        FlagState esI = new FlagState();
        esI.setStatus(StatusKind.BOX);
        codeStates.put(ErrorCode.READ_ONLY, esI);


        FlagState esJ0 = new FlagState();
        codeStates.put(ErrorCode.DEAD_LOCK, esJ0);

        FlagState esJ1 = new FlagState();
        codeStates.put(ErrorCode.TRANSACTION_COMMIT, esJ1);

        FlagState esJ2 = new FlagState();
        codeStates.put(ErrorCode.TRANSACTION_OPEN, esJ2);

        FlagState esK0 = new FlagState();
        esK0.setLocked(true);
        codeStates.put(ErrorCode.BAD_DEF, esK0);

        FlagState esK1 = new FlagState();
        esK1.setLocked(true);
        codeStates.put(ErrorCode.INVALID_OWNER, esK1);

        FlagState esK2 = new FlagState();
        esK2.setLocked(true);
        codeStates.put(ErrorCode.CLEAR_OWNER_FAIL, esK2);

        FlagState esL = new FlagState();
        codeStates.put(ErrorCode.ALTER_TABLE, esL);

        FlagState esM = new FlagState();
        codeStates.put(ErrorCode.SORT_TABLE, esM);

        FlagState esN = new FlagState();
        esN.setLocked(true);
        codeStates.put(ErrorCode.CANNOT_REMOVE, esN);

        FlagState esP = new FlagState();
        esP.setLocked(true);
        codeStates.put(ErrorCode.CANNOT_RENAME, esP);

        FlagState esQ = new FlagState();
        codeStates.put(ErrorCode.BAD_SQL_COMMAND, esQ);

        FlagState esR = new FlagState();
        codeStates.put(ErrorCode.BAD_QUERY, esR);

        FlagState esS = new FlagState();
        codeStates.put(ErrorCode.STOP, esS);

        FlagState esT = new FlagState();
        codeStates.put(ErrorCode.EXEC_SQL, esT);

        FlagState esU = new FlagState();
        codeStates.put(ErrorCode.UPDATE_FAIL, esU);

        FlagState esV = new FlagState();
        codeStates.put(ErrorCode.INSERT_FAIL, esV);

        FlagState esW = new FlagState();
        codeStates.put(ErrorCode.DELETE_FAIL, esW);

        FlagState esX = new FlagState();
        esX.setLocked(true);
        codeStates.put(ErrorCode.WARN_CACHE_TOO_BIG, esX);

        FlagState esY = new FlagState();
        codeStates.put(ErrorCode.NO_ROWS_AFFECTED, esY);

        FlagState esZ = new FlagState();
        codeStates.put(ErrorCode.TARGET_FILE_EXIST, esZ);

        FlagState esVA = new FlagState();
        esVA.setLocked(true);
        codeStates.put(ErrorCode.FILE_IS_VIEW, esVA);

        FlagState esVB = new FlagState();
        codeStates.put(ErrorCode.FILE_NOT_EXIST, esVB);

        FlagState esVC = new FlagState();
        codeStates.put(ErrorCode.CANNOT_COPY, esVC);

        FlagState esVD = new FlagState();
        codeStates.put(ErrorCode.MAX_CONNECTION, esVD);

        FlagState esVE = new FlagState();

        codeStates.put(ErrorCode.CONSTRAINT_FAIL, esVE);

        FlagState esVF = new FlagState();

        codeStates.put(ErrorCode.TRIGGER_FAIL, esVF);

        FlagState esVG = new FlagState();

        codeStates.put(ErrorCode.NOT_EXIST, esVG);
        // Built with the box kind through the constructor, which ends the same as calling
        // setStatus after the default one.
        FlagState esVH = new FlagState(StatusKind.BOX);
        codeStates.put(ErrorCode.MODIFY_WITHIN_TRANSACTION, esVH);

        FlagState esVI = new FlagState();
        codeStates.put(ErrorCode.LOGIN_PASSWORD, esVI);

        FlagState esVJ = new FlagState();
        codeStates.put(ErrorCode.DATASOURCE_OPEN, esVJ);

        FlagState esVK = new FlagState();
        codeStates.put(ErrorCode.DATASOURCE_NOT_EXIST, esVK);

        FlagState esVL = new FlagState();
        esVL.setLocked(true);
        codeStates.put(ErrorCode.GET_USER_PASSWORD, esVL);


        // Names are message-catalog strings; stateFor reaches this table with a ConfigValue
        // parent's value or, for an operation without a parent, with the operation's own value.
        nameStates = new Hashtable<String, FlagState>();
        FlagState es10 = new FlagState();
        nameStates.put(MessageCatalog.rtStrNonModifiable, es10);

        FlagState es11 = new FlagState();
        nameStates.put(MessageCatalog.fmerrorStrBadLockOpen, es11);

        FlagState es12 = new FlagState();
        es12.setLocked(true);
        nameStates.put(MessageCatalog.fmerrorStrDbProt, es12);

        FlagState es13 = new FlagState();
        es13.setLocked(true);
        nameStates.put(MessageCatalog.fmerrorStrNoDatabase, es13);

        FlagState es14 = new FlagState();

        es14.setLocked(true);
        nameStates.put(MessageCatalog.fmerrorStrExtuseMuluCnflct, es14);

        FlagState es15 = new FlagState();
        es15.setLocked(true);
        nameStates.put(MessageCatalog.fmerrorStrDbGwVersionCnflct, es15);

        FlagState es16 = new FlagState();
        nameStates.put(MessageCatalog.fmerrorStrUnusableFile, es16);

        FlagState es17 = new FlagState();
        es17.setLocked(true);
        nameStates.put(MessageCatalog.fmerrorStrNoHdls, es17);

        FlagState es18 = new FlagState();

        es18.setLocked(true);
        nameStates.put(MessageCatalog.fmerrorStrReopen, es18);

        FlagState es19 = new FlagState();
        nameStates.put(MessageCatalog.fmerrorStrTransOpenFailed, es19);

        FlagState es1B = new FlagState();
        es1B.setLocked(true);
        nameStates.put(MessageCatalog.rtStrNoRecsInRng, es1B);


        FlagState es1C = new FlagState();
        nameStates.put(MessageCatalog.locateStrErrEof, es1C);

        FlagState es1D = new FlagState();
        // NONE has no case in applyPolicy's switch, so these two failures are never displayed, yet
        // applyPolicy still returns their state, unlike an unmapped error where it returns null.
        es1D.setStatus(StatusKind.NONE);
        nameStates.put(MessageCatalog.strDataviewToDatasourceOperationFailed, es1D);

        FlagState es1E = new FlagState();
        es1E.setStatus(StatusKind.NONE);
        nameStates.put(MessageCatalog.strClientDbDelOperationFailed, es1E);

    }

    public RowController getRegistry() {
        return registry;
    }

    public void setRegistry(RowController rc) {
        registry = rc;

    }

    /**
     * The parent's type picks the table: a DatabaseError parent's value is cast to an ErrorCode, a
     * ConfigValue parent's value to a name, and with no parent the operation's own value is the
     * name; instanceof is false for null, so a parentless operation reaches the third test. Any
     * other parent type fails the assertion and leaves null. A value of the wrong type throws
     * ClassCastException, and a null key makes Hashtable.get throw NullPointerException.
     */
    public FlagState stateFor(ConfigNode operation) {
        FlagState result = null;
        if (operation.getParent() instanceof DatabaseError) {
            result = codeStates.get((ErrorCode) operation.getParent().getValue());
        } else if (operation.getParent() instanceof ConfigValue) {
            result = nameStates.get((String) operation.getParent().getValue());
        } else if (operation.getParent() == null) {
            result = nameStates.get((String) operation.getValue());
        } else {
            CommonUtils.assertTrue(false);
        }
        return result;
    }

    /**
     * The BOX starting value is replaced whenever a state is found, so it never shows anything by
     * itself. Worked cases: a locked STATUS entry becomes BOX and opens a box; an unlocked STATUS
     * entry goes to the status line; an unlocked NONE entry matches no case and shows nothing.
     */
    public FlagState applyPolicy(ConfigNode operation) {
        StatusKind mode = StatusKind.BOX;
        FlagState state = stateFor(operation);
        if (state != null) {
            mode = state.getStatus();
            if (state.isLocked()) {
                mode = StatusKind.BOX;
            }
            switch (mode) {
                case BOX:
                    app.bridge.ClientManager.showStatus(getRegistry().getView(), operation.getResolved(), false);
                    break;
                case STATUS:
                    app.bridge.ClientManager.setStatusText(operation.getResolved());
                    break;
            }
        }
        return state;
    }

}
