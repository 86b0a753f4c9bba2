package proto;

import java.util.List;

import z5.f2_2;
import z5.h3_2;
import z5.l1_2;
import z5.n3_2;
import z5.p3_2;
import z5.u4_2;

public final class ItemList extends h3_2 implements u4_2
{
    private static final ItemList defaultInstance;

    private int bitField;
    private int kindCode_;

    private f2_2 keyType_;

    private String title_;

    private p3_2 items_;

    private n3_2 itemsKind_;

    private PrimaryInfo primaryInfo_;

    private SecondaryInfo secondaryInfo_;

    private l1_2 extraInfo_;

    private int modeCode_;

    private String tokenText_;

    private CursorInfo cursorInfo_;

    private SortInfo sortInfo_;

    private Filters filters_;

    private LabelInfo labelInfo_;

    private RetryInfo retryInfo_;

    private Options options_;

    private double scoreValue_;

    private boolean enabled_;

    private Limits limits_;

    private f2_2 defaultKey_;

    private p3_2 tagItems_;

    private byte memoizedInit;

    static {
        ItemList defaultList = new ItemList();
        defaultInstance = defaultList;
        h3_2.y(ItemList.class, defaultList);
    }

    public ItemList()
    {
        this.memoizedInit = (byte) 2;
        this.keyType_ = f2_2.b;
        this.title_ = "";
        this.items_ = h3_2.s();
        this.itemsKind_ = h3_2.r();
        this.tokenText_ = "";
        this.tagItems_ = h3_2.s();
        this.enabled_ = true;
        this.defaultKey_ = this.keyType_;
    }

    public static void setItem(ItemList list, int index, Item item)
    {
        item.getClass();

        p3_2 listRef = list.items_;
        // copy the shared list before the first change
        if (!listRef.I()) {
            list.items_ = h3_2.t(listRef);
        }

        list.items_.set(index, item);
    }

    @Override
    public final Object E(int methodToInvoke, Object arg0, Object arg1)
    {
        switch (methodToInvoke) {
            case 1:
                byte initialized = this.memoizedInit;
                return initialized;
            case 3:
            {
                Object[] infoFields = {"", "", ZeroCheckVerifier.INSTANCE, "", "", "", ModeCheckVerifier.INSTANCE, "", "", "", "", "", "",
                        "", Item.class, "", "", Item.class, "", "", "", "", "", "", "", ""};
                return h3_2.v(defaultInstance, "", infoFields);
            }
            case 4:
                return new ItemList();
            case 5:
                Object builder = new ItemListMessageBuilder(null);
                return builder;
            case 6:
                ItemList instance = defaultInstance;
                return instance;
            default:
        }

        this.memoizedInit = (byte) (arg0 == null ? 0 : 1);
        return null;
    }

    public final int getItemsCount()
    {
        return this.items_.size();
    }

    public final l1_2 getExtraInfo()
    {
        l1_2 value = this.extraInfo_;
        l1_2 defValue = (value == null) ? l1_2.G() : value;
        return defValue;
    }

    public final RetryInfo getRetryInfo()
    {
        RetryInfo value = this.retryInfo_;
        RetryInfo defValue = (value == null) ? RetryInfo.getDefaultInstance() : value;
        return defValue;
    }

    public final PrimaryInfo getPrimaryInfo()
    {
        PrimaryInfo value = this.primaryInfo_;
        PrimaryInfo defValue = (value == null) ? PrimaryInfo.getDefaultInstance() : value;
        return defValue;
    }

    public final SortInfo getSortInfo()
    {
        SortInfo value = this.sortInfo_;
        SortInfo defValue = (value == null) ? SortInfo.getDefaultInstance() : value;
        return defValue;
    }

    public final SecondaryInfo getSecondaryInfo()
    {
        SecondaryInfo value = this.secondaryInfo_;
        SecondaryInfo defValue = (value == null) ? SecondaryInfo.getDefaultInstance() : value;
        return defValue;
    }

    public final CursorInfo getCursorInfo()
    {
        CursorInfo value = this.cursorInfo_;
        CursorInfo defValue = (value == null) ? CursorInfo.getDefaultInstance() : value;
        return defValue;
    }

    public final Limits getLimits()
    {
        Limits value = this.limits_;
        Limits defValue = (value == null) ? Limits.getDefaultInstance() : value;
        return defValue;
    }

    public final Filters getFilters()
    {
        Filters value = this.filters_;
        Filters defValue = (value == null) ? Filters.getDefaultInstance() : value;
        return defValue;
    }

    public final Options getOptions()
    {
        Options value = this.options_;
        Options defValue = (value == null) ? Options.getDefaultInstance() : value;
        return defValue;
    }

    public static ItemList getDefaultInstance()
    {
        ItemList instance = defaultInstance;
        return instance;
    }

    public final int getKind()
    {
        int outVal = Kind.forNumber(this.kindCode_);
        int result = (outVal == 0) ? 1 : outVal;
        return result;
    }

    public final f2_2 getKey()
    {
        f2_2 result = this.keyType_;
        return result;
    }

    public final String getTitle()
    {
        String result = this.title_;
        return result;
    }

    public final List getItemsList()
    {
        p3_2 result = this.items_;
        return result;
    }

    public final boolean hasTimeout()
    {
        boolean result = (this.bitField & 2048) != 0;
        return result;
    }

    public final boolean hasRetry()
    {
        boolean result = (this.bitField & 16) != 0;
        return result;
    }

    public final boolean hasLimit()
    {
        boolean result = (this.bitField & 4096) != 0;
        return result;
    }

    public final boolean hasOffset()
    {
        boolean result = (this.bitField & 32) != 0;
        return result;
    }

    public final boolean hasSort()
    {
        boolean result = (this.bitField & 1024) != 0;
        return result;
    }

    public final boolean hasFilter()
    {
        boolean result = (this.bitField & 64) != 0;
        return result;
    }

    public final boolean hasLabel()
    {
        boolean result = (this.bitField & 128) != 0;
        return result;
    }

    public final boolean hasCursor()
    {
        boolean result = (this.bitField & 512) != 0;
        return result;
    }

    public final boolean hasToken()
    {
        boolean result = (this.bitField & 256) != 0;
        return result;
    }

    public final int getMode()
    {
        int sel1 = Mode.forNumber(this.modeCode_);
        int result = (sel1 == 0) ? 1 : sel1;
        return result;
    }

}
