// Stand-in of the platform class kd.bos.metadata.list.SchemeFilterColumnAp, for this project's callers.
package kd.bos.metadata.list;

public class SchemeFilterColumnAp extends FilterColumnAp {
}
