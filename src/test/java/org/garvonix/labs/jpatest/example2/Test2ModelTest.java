/*
 * Checks how Test2Model persists through one EntityManagerFactory for the "jpatest" unit, which is
 * opened once before all tests and closed after them. The persist and find helpers each open and
 * close their own EntityManager, so the entities they return are detached. Each test therefore
 * reads committed state back through a fresh manager. The later tests call the OpenJPA
 * PersistenceCapable methods on objects with no state manager, covering field index bounds, state
 * manager mismatch, object id copying and detached state.
 */
package org.garvonix.labs.jpatest.example2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.util.InternalException;
import org.apache.openjpa.util.LongId;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class Test2ModelTest {

    /**
     * Shared by every test and helper, so it must be set by createFactory before any test runs;
     * rows written by one test stay visible to the others.
     */
    private static EntityManagerFactory factory;

    @BeforeClass
    public static void createFactory() {
        factory = Persistence.createEntityManagerFactory("jpatest");
    }

    @AfterClass
    public static void closeFactory() {
        factory.close();
    }

    /** Persists a new Test2Model with the given value in its own transaction and returns it detached. */
    private static Test2Model persist(String value) {
        EntityManager manager = factory.createEntityManager();
        Test2Model model = new Test2Model();
        model.setValue(value);
        manager.getTransaction().begin();
        manager.persist(model);
        manager.getTransaction().commit();
        // Closing after commit detaches the model, but the id assigned during persist stays
        // readable, as the first test asserts.
        manager.close();
        return model;
    }

    /**
     * Returns null when no row has the id, and the result is detached because the manager is
     * closed in the finally block.
     */
    private static Test2Model find(Long id) {
        EntityManager manager = factory.createEntityManager();
        try {
            return manager.find(Test2Model.class, id);
        } finally {
            manager.close();
        }
    }

    @Test
    public void persistGeneratesIdAndFindReadsTheRow() {
        Test2Model model = persist("persisted");
        assertNotNull(model.getId());
        Test2Model found = find(model.getId());
        assertEquals(model.getId(), found.getId());
        assertEquals("persisted", found.getValue());
        assertNull(find(-1L));
    }

    @Test
    public void queryListsRowsOfTest2() {
        Long first = persist("first").getId();
        Long second = persist("second").getId();
        EntityManager manager = factory.createEntityManager();
        // Filtering on the two new ids keeps rows left by other tests out of the count; the index
        // assertions rely on first's id sorting below second's.
        List<Test2Model> rows = manager
                .createQuery("SELECT t FROM TEST2 t WHERE t.id IN (:first, :second) ORDER BY t.id", Test2Model.class)
                .setParameter("first", first).setParameter("second", second).getResultList();
        manager.close();
        assertEquals(2, rows.size());
        assertEquals("first", rows.get(0).getValue());
        assertEquals("second", rows.get(1).getValue());
    }

    @Test
    public void updateOfManagedValueIsWrittenAtCommit() {
        Long id = persist("before").getId();
        EntityManager manager = factory.createEntityManager();
        manager.getTransaction().begin();
        Test2Model model = manager.find(Test2Model.class, id);
        model.setValue("after");
        // Changing a managed instance marks it dirty at once, while the row itself is only written
        // at commit and then checked through a new manager.
        assertTrue(model.pcIsDirty());
        manager.getTransaction().commit();
        manager.close();
        assertEquals("after", find(id).getValue());
    }

    @Test
    public void mergeUpdatesDetachedRowAndInsertsOneWithNoId() {
        Long id = persist("old").getId();
        Test2Model detached = new Test2Model();
        detached.setId(id);
        detached.setValue("merged");
        // A new object with a non-null id already reports detached, so merge updates the existing
        // row, while fresh, with no id, is inserted under a new id.
        assertEquals(Boolean.TRUE, detached.pcIsDetached());
        Test2Model fresh = new Test2Model();
        fresh.setValue("fresh");
        EntityManager manager = factory.createEntityManager();
        manager.getTransaction().begin();
        Test2Model merged = manager.merge(detached);
        Long freshId = manager.merge(fresh).getId();
        manager.getTransaction().commit();
        manager.close();
        assertEquals(id, merged.getId());
        assertEquals("merged", find(id).getValue());
        assertFalse(id.equals(freshId));
        assertEquals("fresh", find(freshId).getValue());
    }

    @Test
    public void removeDeletesTheRow() {
        Long id = persist("removed").getId();
        EntityManager manager = factory.createEntityManager();
        manager.getTransaction().begin();
        Test2Model model = manager.find(Test2Model.class, id);
        manager.remove(model);
        // Removal is flagged on the instance before commit, and only after commit does find return
        // null.
        assertTrue(model.pcIsDeleted());
        manager.getTransaction().commit();
        manager.close();
        assertNull(find(id));
    }

    @Test
    public void plainObjectWithNoStateManager() {
        Test2Model model = new Test2Model();
        model.setId(7L);
        model.setValue("plain");
        assertEquals(Long.valueOf(7L), model.getId());
        assertEquals("plain", model.getValue());
        assertNull(model.pcGetStateManager());
        assertNull(model.pcFetchObjectId());
        // With no state manager the object id is null and every state flag reads false.
        assertFalse(model.pcIsPersistent() || model.pcIsDirty() || model.pcIsNew());
    }

    @Test
    public void fieldIndexOutsideTheTwoFieldsIsRejected() {
        Test2Model model = new Test2Model();
        // The test expects all three methods to reject any index outside 0 and 1, so -1 and 2 each
        // throw.
        for (int index : new int[] { -1, 2 }) {
            try {
                model.pcReplaceField(index);
                fail();
            } catch (IllegalArgumentException expected) {
            }
            try {
                model.pcProvideField(index);
                fail();
            } catch (IllegalArgumentException expected) {
            }
            try {
                model.pcCopyField(new Test2Model(), index);
                fail();
            } catch (IllegalArgumentException expected) {
            }
        }
    }

    @Test
    public void copyFieldsNeedsTheSameStateManager() {
        EntityManager manager = factory.createEntityManager();
        // The found entity has a state manager and the new one has none; that mismatch throws
        // IllegalArgumentException.
        Test2Model managed = manager.find(Test2Model.class, persist("managed").getId());
        try {
            managed.pcCopyFields(new Test2Model(), new int[] { 1 });
            fail();
        } catch (IllegalArgumentException expected) {
        } finally {
            manager.close();
        }
        try {
            // If the receiver itself has no state manager, IllegalStateException is thrown
            // instead.
            new Test2Model().pcCopyFields(new Test2Model(), new int[] { 1 });
            fail();
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void objectIdKeysCopyOnlyFromLongId() {
        Test2Model model = new Test2Model();
        try {
            // Copying keys into an object id is expected to throw InternalException.
            model.pcCopyKeyFieldsToObjectId(new LongId(Test2Model.class, 1L));
            fail();
        } catch (InternalException expected) {
        }
        // A null state manager with LongId 5 gives an instance with id 5 and value null, and its
        // rebuilt object id equals LongId 5.
        Test2Model copy = (Test2Model) model.pcNewInstance(null, new LongId(Test2Model.class, 5L), true);
        assertEquals(Long.valueOf(5L), copy.getId());
        assertNull(copy.getValue());
        assertEquals(new LongId(Test2Model.class, 5L), copy.pcNewObjectIdInstance());
    }

    @Test
    public void detachedStateWithNoStateManager() {
        Test2Model model = new Test2Model();
        assertNull(model.pcIsDetached());
        // The DESERIALIZED marker leaves detached unknown, any other non-null state gives TRUE,
        // and after clearing, a non-null id alone also gives TRUE.
        model.pcSetDetachedState(PersistenceCapable.DESERIALIZED);
        assertNull(model.pcIsDetached());
        model.pcSetDetachedState(new Object());
        assertSame(Boolean.TRUE, model.pcIsDetached());
        model.pcSetDetachedState(null);
        model.setId(3L);
        assertSame(Boolean.TRUE, model.pcIsDetached());
    }
}
