// Stand-in of the platform class kd.bos.metadata.list.ListFormAp, for this project's callers.
package kd.bos.metadata.list;

import kd.bos.metadata.form.FormAp;

public class ListFormAp extends FormAp {
}
