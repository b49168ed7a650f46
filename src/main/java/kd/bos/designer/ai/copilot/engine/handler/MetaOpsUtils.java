/*
 * Shared lookups over form and entity metadata, used by the engine, the validators and the
 * execution service. They choose a view tree, find a control or entity item by key, find the
 * header entity, and resolve a type name to a class by reflection. A lookup that finds nothing
 * returns null rather than throwing.
 */
package kd.bos.designer.ai.copilot.engine.handler;

import java.lang.reflect.Modifier;

import kd.bos.designer.ai.copilot.model.MetaTarget.ElementType;
import kd.bos.metadata.entity.Entity;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.EntryEntity;
import kd.bos.metadata.form.BillFormAp;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.MobileFormAp;
import kd.bos.metadata.list.ListFormAp;
import kd.bos.metadata.list.MobileListFormAp;

/**
 * MetaOps 公共方法：取各视图树、按 key 查找控件与实体项、识别平台已知的类型。
 */
public final class MetaOpsUtils {

    private MetaOpsUtils() {
    }

    /**
     * 取 PC 列表元数据：单据取 BillFormAp 的 listMeta；表单本身是列表时取表单本身；否则 null。
     */
    public static FormMetadata getListMeta(FormMetadata formMeta) {
        return getTree(formMeta, ElementType.LIST);
    }

    /**
     * 取指定视图树：FORM 为表单本身；其余取单据 BillFormAp 的联动元数据，表单本身即该类视图时取表单本身；取不到时 null。
     */
    public static FormMetadata getTree(FormMetadata formMeta, ElementType elementType) {
        // A form without a root control yields null for every view type.
        FormAp root = formMeta == null ? null : formMeta.getRootAp();
        if (root == null || elementType == ElementType.FORM) {
            return root == null ? null : formMeta;
        }
        // For a bill form, the other three views are the linked list, mobile and mobile list
        // metadata held on BillFormAp, and any of them may be null.
        if (root instanceof BillFormAp) {
            BillFormAp bill = (BillFormAp) root;
            return elementType == ElementType.LIST ? bill.getListMeta()
                    : elementType == ElementType.MOBILE_FORM ? bill.getMobMeta() : bill.getMobListMeta();
        }
        // A non-bill form serves as a view only when its own root is already that view's kind. For
        // example, a form whose root is a ListFormAp returns itself for LIST and null for
        // MOBILE_FORM.
        boolean own = elementType == ElementType.LIST ? root instanceof ListFormAp
                : elementType == ElementType.MOBILE_FORM ? root instanceof MobileFormAp : root instanceof MobileListFormAp;
        return own ? formMeta : null;
    }

    /**
     * 按 key 查找视图树中的控件，找不到时返回 null。
     */
    public static ControlAp<?> findControl(FormMetadata tree, String key) {
        if (tree == null || tree.getItems() == null) {
            return null;
        }
        // Returns the first match by key in item order, and a null key matches nothing.
        return tree.getItems().stream().filter(ap -> key != null && key.equals(ap.getKey())).findFirst().orElse(null);
    }

    /**
     * 按 key 查找实体元数据中的实体项，找不到时返回 null。
     */
    public static EntityItem<?> findEntityItem(EntityMetadata entityMeta, String key) {
        return entityMeta.getItems().stream().filter(item -> key != null && key.equals(item.getKey()))
                .findFirst().orElse(null);
    }

    /**
     * 单据头实体：第一个非分录的实体，没有时返回 null。
     */
    public static Entity getHeaderEntity(EntityMetadata entityMeta) {
        // Items are scanned in metadata order, so when there are several non-entry entities the
        // first one listed is the header.
        return (Entity) entityMeta.getItems().stream()
                .filter(item -> item instanceof Entity && !(item instanceof EntryEntity)).findFirst().orElse(null);
    }

    /**
     * 平台已知的类型：基类所在包（或 pkg）中以该简名命名、继承基类的具体类；不是时返回 null。
     */
    public static Class<?> knownType(String pkg, String simpleName, Class<?> base) {
        try {
            // The name is trimmed but not otherwise checked. A null name throws inside the try and
            // becomes null, the same as a missing class; Class.forName also initializes the class
            // it loads.
            Class<?> type = Class.forName(pkg + "." + simpleName.trim());
            // Interfaces count as abstract, so they are rejected too. For example, TextField with
            // base Field resolves only if that class exists in the package, extends Field and is
            // not abstract.
            return base.isAssignableFrom(type) && !Modifier.isAbstract(type.getModifiers()) ? type : null;
        } catch (ClassNotFoundException | RuntimeException e) {
            return null;
        }
    }
}
