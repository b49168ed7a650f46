// Stand-in of the platform class kd.bos.metadata.list.MobileListFormAp, for this project's callers.
package kd.bos.metadata.list;

public class MobileListFormAp extends ListFormAp {
}
