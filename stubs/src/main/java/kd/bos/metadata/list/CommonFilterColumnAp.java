// Stand-in of the platform class kd.bos.metadata.list.CommonFilterColumnAp, for this project's callers.
package kd.bos.metadata.list;

public class CommonFilterColumnAp extends FilterColumnAp {
}
