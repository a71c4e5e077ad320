package org.garvonix.labs.jpatest.example2;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

public class Test2Main {

    /**
     * Persists one Test2Model per argument, with the argument as its value, then prints every row
     * of TEST2 as its id and value.
     */
    public static void main(String[] args) {
        EntityManagerFactory factory = Persistence.createEntityManagerFactory("jpatest");
        EntityManager manager = factory.createEntityManager();
        try {
            manager.getTransaction().begin();
            for (String value : args) {
                Test2Model model = new Test2Model();
                model.setValue(value);
                manager.persist(model);
            }
            manager.getTransaction().commit();
            for (Test2Model model : manager.createQuery("SELECT t FROM TEST2 t ORDER BY t.id", Test2Model.class)
                    .getResultList())
                System.out.println(model.getId() + " " + model.getValue());
        } finally {
            manager.close();
            factory.close();
        }
    }
}
