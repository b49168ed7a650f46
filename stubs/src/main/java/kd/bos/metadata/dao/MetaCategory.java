// Stand-in of the platform class kd.bos.metadata.dao.MetaCategory, for this project's callers.
package kd.bos.metadata.dao;

public enum MetaCategory {
    Form, Entity
}
