/*
 * Makes a two-field JPA entity, a Long id and a String value, usable by OpenJPA through the
 * PersistenceCapable contract. The public getters and setters go through static pc accessors: with
 * no StateManager attached they read and write the fields directly, and once one is attached every
 * access is first reported to it by absolute field index. The static block registers parallel
 * arrays of field names, types and flags with PCRegistry. The manager then moves data in and out
 * through pcReplaceField, pcProvideField and the key-copy methods. Lifecycle queries are delegated
 * to the attached manager.
 */
package org.garvonix.labs.jpatest.example2;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;

import org.apache.openjpa.enhance.FieldConsumer;
import org.apache.openjpa.enhance.FieldSupplier;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.RedefinitionHelper;
import org.apache.openjpa.enhance.StateManager;
import org.apache.openjpa.util.InternalException;
import org.apache.openjpa.util.LongId;

@Entity(name = "TEST2")
public class Test2Model implements PersistenceCapable {

    @Id
    @GeneratedValue
    private Long id;
    private String value;

    public Long getId() {
        return this.pcGetid(this);
    }

    public void setId(Long id) {
        this.pcSetid(this, id);
    }

    public String getValue() {
        return this.pcGetvalue(this);
    }

    public void setValue(String value) {
        this.pcSetvalue(this, value);
    }

    @Override
    public Object pcFetchObjectId() {
        return this.pcStateManager == null ? null : this.pcStateManager.fetchObjectId();
    }

    /**
     * Calling accessingField before the read lets the manager act on the field before its current
     * value is returned. Absolute index = inherited count + 0, so 0 here.
     */
    private static final Long pcGetid(Test2Model model) {
        if (model.pcStateManager == null)
            return model.id;
        model.pcStateManager.accessingField(Test2Model.pcInheritedFieldCount + 0);
        return model.id;
    }

    /**
     * When a manager is attached, this method does not assign the field. The manager gets the old
     * and new values, and the field changes only if it writes the value back, for example through
     * pcReplaceField.
     */
    private static final void pcSetid(Test2Model model, Long id) {
        if (model.pcStateManager == null) {
            model.id = id;
            return;
        }
        model.pcStateManager.settingObjectField(model,
                Test2Model.pcInheritedFieldCount + 0, model.id, id, StateManager.SET_USER);
    }

    private static final String pcGetvalue(Test2Model model) {
        if (model.pcStateManager == null)
            return model.value;
        model.pcStateManager.accessingField(Test2Model.pcInheritedFieldCount + 1);
        return model.value;
    }

    /**
     * Same pattern as pcSetid, for absolute index pcInheritedFieldCount + 1. Without a manager it
     * is a plain assignment.
     */
    private static final void pcSetvalue(Test2Model model, String value) {
        if (model.pcStateManager == null) {
            model.value = value;
            return;
        }
        model.pcStateManager.settingStringField(model,
                Test2Model.pcInheritedFieldCount + 1, model.value, value, StateManager.SET_USER);
    }

    private static Class pcFieldTypes[];
    /**
     * Null while the object is unmanaged. Every pc method tests for null before delegating.
     */
    protected transient StateManager pcStateManager;
    private static String pcFieldNames[];
    private static byte pcFieldFlags[];
    private static int pcInheritedFieldCount;
    private static Class pcPCSuperclass;
    /**
     * Holds whatever pcSetDetachedState stores. pcIsDetached compares it with
     * PersistenceCapable.DESERIALIZED.
     */
    private transient Object pcDetachedState;
    // registers the managed field metadata of this entity with OpenJPA
    static {
        // The arrays are parallel: slot 0 describes id and slot 1 describes value, matching the
        // relative indexes used in every switch below. pcPCSuperclass is never assigned, so it is
        // registered as null. The last argument hands the registry a fresh instance.
        pcFieldTypes = new Class[2];
        pcFieldTypes[0] = Long.class;
        pcFieldTypes[1] = String.class;
        pcFieldNames = new String[2];
        pcFieldNames[0] = "id";
        pcFieldNames[1] = "value";
        pcFieldFlags = new byte[2];
        pcFieldFlags[0] = 26;
        pcFieldFlags[1] = 26;
        pcInheritedFieldCount = 0;
        PCRegistry.register(Test2Model.class, pcFieldNames,
                pcFieldTypes, pcFieldFlags, pcPCSuperclass, "TEST2", new Test2Model());
    }

    @Override
    public int pcGetEnhancementContractVersion() {
        return 1300381;
    }

    protected void pcClearFields() {
        this.id = null;
        this.value = null;
    }

    /**
     * The key is copied after the manager is set, and pcCopyKeyFieldsFromObjectId writes id
     * directly, so the copy is not reported to the manager.
     */
    public PersistenceCapable pcNewInstance(StateManager stateManager, Object objectId, boolean clearFields) {
        Test2Model model = new Test2Model();
        if (clearFields)
            model.pcClearFields();
        model.pcStateManager = stateManager;
        model.pcCopyKeyFieldsFromObjectId(objectId);
        return model;
    }

    @Override
    public PersistenceCapable pcNewInstance(StateManager stateManager, boolean clearFields) {
        Test2Model model = new Test2Model();
        if (clearFields)
            model.pcClearFields();
        model.pcStateManager = stateManager;
        return model;
    }

    /**
     * Must equal the number of relative cases (0 and 1) in the switches and the length of the
     * static arrays.
     */
    protected static int pcGetManagedFieldCount() {
        return 2;
    }

    @Override
    public void pcReplaceField(int fieldIndex) {
        int relativeIndex;
        // Relative index = absolute − inherited count. With the count at 0, index 1 replaces value
        // from the manager, while 2 or −1 throws IllegalArgumentException. The manager must be
        // non-null here.
        if ((relativeIndex = fieldIndex - pcInheritedFieldCount) < 0)
            throw new IllegalArgumentException();
        switch (relativeIndex) {
        case 0:
            this.id = (Long) this.pcStateManager.replaceObjectField(this, fieldIndex);
            return;
        case 1:
            this.value = this.pcStateManager.replaceStringField(this, fieldIndex);
            return;
        default:
            throw new IllegalArgumentException();
        }
    }

    @Override
    public void pcReplaceFields(int[] fieldIndices) {
        // Replaces fields one by one in array order. An invalid index throws midway and leaves the
        // earlier fields already replaced.
        for (int i = 0; i < fieldIndices.length; i++)
            pcReplaceField(fieldIndices[i]);
    }

    @Override
    public void pcProvideField(int fieldIndex) {
        int relativeIndex;
        if ((relativeIndex = fieldIndex - pcInheritedFieldCount) < 0)
            throw new IllegalArgumentException();
        switch (relativeIndex) {
        case 0:
            this.pcStateManager.providedObjectField(this, fieldIndex, this.id);
            return;
        case 1:
            this.pcStateManager.providedStringField(this, fieldIndex, this.value);
            return;
        default:
            throw new IllegalArgumentException();
        }
    }

    @Override
    public void pcProvideFields(int[] fieldIndices) {
        for (int i = 0; i < fieldIndices.length; i++)
            pcProvideField(fieldIndices[i]);
    }

    /**
     * Copies raw fields from another instance without telling any manager. Indexes use the same
     * relative mapping as pcReplaceField.
     */
    protected void pcCopyField(Test2Model model, int fieldIndex) {
        int relativeIndex;
        if ((relativeIndex = fieldIndex - pcInheritedFieldCount) < 0)
            throw new IllegalArgumentException();
        switch (relativeIndex) {
        case 0:
            this.id = model.id;
            return;
        case 1:
            this.value = model.value;
            return;
        default:
            throw new IllegalArgumentException();
        }
    }

    @Override
    public void pcCopyFields(Object source, int[] fieldIndices) {
        Test2Model model;
        // The source must share this object's manager, and that manager must be non-null. Two
        // unmanaged instances pass the first check but fail the second. A source that is not a
        // Test2Model throws ClassCastException from the cast.
        if ((model = (Test2Model) source).pcStateManager != this.pcStateManager)
            throw new IllegalArgumentException();
        if (this.pcStateManager == null)
            throw new IllegalStateException();
        for (int i = 0; i < fieldIndices.length; i++)
            pcCopyField(model, fieldIndices[i]);
    }

    @Override
    public Object pcGetGenericContext() {
        return this.pcStateManager == null ? null : this.pcStateManager.getGenericContext();
    }

    @Override
    public boolean pcIsDeleted() {
        return this.pcStateManager == null ? false : this.pcStateManager.isDeleted();
    }

    @Override
    public boolean pcIsDirty() {
        // Unmanaged objects always report clean. Otherwise RedefinitionHelper.dirtyCheck runs on
        // the manager before isDirty is asked.
        if (this.pcStateManager == null)
            return false;
        StateManager stateManager = this.pcStateManager;
        RedefinitionHelper.dirtyCheck(stateManager);
        return stateManager.isDirty();
    }

    @Override
    public boolean pcIsNew() {
        return this.pcStateManager == null ? false : this.pcStateManager.isNew();
    }

    @Override
    public boolean pcIsPersistent() {
        return this.pcStateManager == null ? false : this.pcStateManager.isPersistent();
    }

    @Override
    public boolean pcIsTransactional() {
        return this.pcStateManager == null ? false : this.pcStateManager.isTransactional();
    }

    public boolean pcSerializing() {
        return this.pcStateManager == null ? false : this.pcStateManager.serializing();
    }

    @Override
    public void pcDirty(String fieldName) {
        if (this.pcStateManager == null)
            return;
        this.pcStateManager.dirty(fieldName);
    }

    @Override
    public StateManager pcGetStateManager() {
        return this.pcStateManager;
    }

    @Override
    public Object pcGetVersion() {
        return this.pcStateManager == null ? null : this.pcStateManager.getVersion();
    }

    @Override
    public synchronized void pcReplaceStateManager(StateManager stateManager) throws SecurityException {
        // An existing manager decides what replaces it: its replaceStateManager return value is
        // installed. Only an unmanaged instance takes the argument directly. The method is
        // synchronized so concurrent replacements are serialized.
        if (this.pcStateManager != null) {
            this.pcStateManager = this.pcStateManager.replaceStateManager(stateManager);
            return;
        }
        this.pcStateManager = stateManager;
    }

    @Override
    public void pcCopyKeyFieldsToObjectId(FieldSupplier supplier, Object objectId) {
        throw new InternalException();
    }

    @Override
    public void pcCopyKeyFieldsToObjectId(Object objectId) {
        throw new InternalException();
    }

    @Override
    public void pcCopyKeyFieldsFromObjectId(FieldConsumer consumer, Object objectId) {
        // The object id must be a LongId. Its value is boxed and handed to the consumer at
        // absolute index 0 + inherited count, which is id's slot.
        consumer.storeObjectField(0 + pcInheritedFieldCount, new Long(((LongId) objectId).getId()));
    }

    public void pcCopyKeyFieldsFromObjectId(Object objectId) {
        // Writes id directly, bypassing any manager. A null objectId causes a
        // NullPointerException, and a non-LongId causes a ClassCastException.
        this.id = new Long(((LongId) objectId).getId());
    }

    @Override
    public Object pcNewObjectIdInstance(Object key) {
        return new LongId(
                Test2Model.class,
                (String) key);
    }

    @Override
    public Object pcNewObjectIdInstance() {
        // Wraps the current id. Key fields are taken from the object's own state, not from the
        // manager.
        return new LongId(Test2Model.class, this.id);
    }

    private boolean pcisDetachedStateDefinitive() {
        return false;
    }

    @Override
    public Boolean pcIsDetached() {
        // A manager's answer wins. Unmanaged objects fall through to the checks below.
        if (this.pcStateManager != null)
            return this.pcStateManager.isDetached() ? Boolean.TRUE : Boolean.FALSE;
        // Any stored detached state other than the DESERIALIZED marker means detached.
        if (pcGetDetachedState() != null && pcGetDetachedState() != PersistenceCapable.DESERIALIZED)
            return Boolean.TRUE;
        // A non-null id means detached. Because pcisDetachedStateDefinitive returns false, a null
        // id with no detached state returns null (unknown) rather than FALSE, so the final return
        // is not reached.
        if (this.id != null)
            return Boolean.TRUE;
        else if (!pcisDetachedStateDefinitive())
            return null;
        return Boolean.FALSE;
    }

    @Override
    public Object pcGetDetachedState() {
        return this.pcDetachedState;
    }

    @Override
    public void pcSetDetachedState(Object detachedState) {
        this.pcDetachedState = detachedState;
    }
}
