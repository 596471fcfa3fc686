/*
 * Serves customer follow-up records in the followup table for the caller's corp. search lists
 * records by date range, customer and free text, adding each customer's short name. append inserts
 * a record and returns its UID. download returns one record with the customer's full name and the
 * image files linked to it. delete removes a record and its linked files inside one transaction,
 * and modify rewrites its content, address and position. Image files belong to a record through a
 * key of the form folder-UID, where the folder is entry 7 of ImageGather.folders, so download and
 * delete must build and read that key the same way.
 */
package com.sytenix.cus.services;

import static cn.cerc.mis.core.DataValidateException.stopRun;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IStatus;

import com.sytenix.cus.forms.FrmCusFollowUp;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.crm.entity.FollowupEntity;
import site.diteng.common.my.services.MyOss;
import site.diteng.common.pdm.forms.ImageGather;

@Description("客户跟进记录")
@Component
@Scope("prototype")
public class SvrCusFollowUp extends CustomService {

    public IStatus search(DataSet dataIn, DataSet dataOut) throws DataValidateException {
        DataRow headIn = dataIn.head();
        // 处理查询条件
        BuildQuery f = new BuildQuery(this);
        if (headIn.hasValue("DateFrom_")) {
            // The upper bound is DateTo_ plus one day, so entries later in the day on DateTo_
            // still fall inside the range. DateTo_ is read whenever DateFrom_ is present.
            f.byBetween("AppDate_", headIn.getDatetime("DateFrom_"), headIn.getDatetime("DateTo_").inc(Datetime.DateType.Day, 1));
        }
        if (headIn.hasValue("CusCode_")) {
            f.byField("CusCode_", headIn.getString("CusCode_"));
        }
        // The row limit is applied by the query, before the in-memory text filter below, so the
        // result can hold fewer rows than MaxRecord_.
        if (headIn.hasValue("MaxRecord_")) {
            f.setMaximum(headIn.getInt("MaxRecord_"));
        }

        // The corp filter is always added, so only the current corp's records are ever read.
        f.byField("CorpNo_", this.getCorpNo());
        f.add("select * from %s", "followup");
        f.setOrderText("order by AppDate_ desc");

        MysqlQuery ds = f.open();
        //查询客户简称
        BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
        // Trimmed once before the loop; whether a text filter applies at all is still decided per
        // row by hasValue on the raw field.
        String searchText = headIn.getString("SearchText_").trim();
        while (ds.fetch()) {
            // Looks the customer up in the batch cache of CusInfoEntity; getOrDefault covers codes
            // with no customer entry.
            String shortName = cl.getOrDefault(CusInfoEntity::getShortName_, ds.getString("CusCode_"));
            // A row is kept only if the search text occurs in the short name, the content or the
            // address; otherwise it is skipped and never copied out.
            if (headIn.hasValue("SearchText_") //
                    && (!shortName.contains(searchText) && !ds.getString("Content_").contains(searchText) && !ds.getString("Address_").contains(searchText))) {
                continue;
            }
            // Written into the query row first so that copyRecord carries ShortName_ into the
            // output row with the other columns.
            ds.setValue("ShortName_", shortName);
            dataOut.append().copyRecord(ds.current());
        }

        return success();
    }

    public IStatus append(DataSet dataIn, DataSet dataOut) throws DataValidateException, WorkingException {
        DataRow headIn = dataIn.head();
        DataRow headOut = dataOut.head();

        stopRun(Lang.as("客户代码不允许为空!"), !headIn.hasValue("CusCode_"));
        stopRun(Lang.as("跟进内容不允许为空!"), !headIn.hasValue("Content_"));

        // The UID_ is read from the entity that insert returns and is sent back in the output
        // head.
        FollowupEntity entity = EntityMany.open(this, FollowupEntity.class, where -> {
            where.eq("CusCode_", headIn.getString("CusCode_"));
        }).insert(item -> {
            item.setCorpNo_(this.getCorpNo());
            item.setCusCode_(headIn.getString("CusCode_"));
            item.setContent_(headIn.getString("Content_"));
            item.setAddress_(headIn.getString("Address_"));
            item.setPosition_(headIn.getString("Position_"));
        });

        headOut.setValue("UID_", entity.getUID_());
        return success();
    }

    public IStatus download(DataSet dataIn, DataSet dataOut) throws DataValidateException {
        DataRow headIn = dataIn.head();

        stopRun(Lang.as("客户跟进记录UID不允许为空!"), !headIn.hasValue("UID_"));

        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select * from %s", "followup");
        // The UID is put into the SQL as a number with %d, and the corp condition keeps other
        // corps' records out.
        cdsTmp.add("where CorpNo_='%s' and UID_=%d", this.getCorpNo(), headIn.getBigInteger("UID_"));
        cdsTmp.open();
        stopRun(Lang.as("找不到对应记录"), cdsTmp.eof());

        dataOut.head().copyValues(cdsTmp.current());
        // Uses the customer's full name (Name_), whereas search adds the short name.
        dataOut.head().setValue("CusName_", EntityQuery.findBatch(this, CusInfoEntity.class).getOrDefault(CusInfoEntity::getName_, cdsTmp.getString("CusCode_")));

        //查询客户跟进图片资料
        MyOss myOss = new MyOss(this);
        // Fetches every file linked to this corp under the FrmCusFollowUp page; narrowing to this
        // record happens in the loop below.
        DataSet imageFile = myOss.getFileLinkList(null, this.getCorpNo(), FrmCusFollowUp.class.getSimpleName(), null, true);
        // 过滤掉无关下载数据
        String srcType = ImageGather.folders.get(7);
        while (imageFile.fetch()) {
            // key2_ is read as folder-UID: a row is dropped when its first part is not srcType, or
            // when it has a second part that differs from the requested UID. For example,
            // srcType-15 is kept for UID 15 and dropped for UID 16.
            String[] arr = imageFile.getString("key2_").split("-");
            if (arr.length > 0) {
                if (!srcType.equals(arr[0])) {
                    // After a delete the continue skips the UID check for that row.
                    imageFile.delete();
                    continue;
                }
                if (arr.length > 1) {
                    if (!headIn.getString("UID_").equals(arr[1])) {
                        imageFile.delete();
                    }
                }
            }
        }

        // Only the files that passed both checks are appended to the output.
        dataOut.appendDataSet(imageFile);

        return success();
    }

    public IStatus delete(DataSet dataIn, DataSet dataOut) throws DataValidateException, WorkingException {

        try (Transaction tx = new Transaction(this)) {

            DataRow headIn = dataIn.head();

            stopRun(Lang.as("客户跟进记录UID不允许为空!"), !headIn.hasValue("UID_"));

            // Fails with a WorkingException when no record has that UID. Otherwise the record is
            // deleted before its files are touched.
            EntityOne.open(this, FollowupEntity.class, headIn.getInt("UID_")).isEmptyThrow(() -> new WorkingException(Lang.as("找不到要删除的记录!"))).delete();

            //同步删除客户跟进文件
            MyOss myOss = new MyOss(this);
            String ownerPage = FrmCusFollowUp.class.getSimpleName();
            // Builds the same folder-UID key that download filters on, so only this record's files
            // are returned.
            DataSet followUpFile = myOss.getFileLinkList(null, this.getCorpNo(), ownerPage, ImageGather.folders.get(7) + "-" + headIn.getString("UID_"));
            while (followUpFile.fetch()) {
                // Each link is removed by its file_id_, with key1 set to the same owner page used
                // to find it.
                myOss.deleteLink(followUpFile.getString("file_id_"), this.getCorpNo(), item -> {
                    item.key1(ownerPage);
                });
            }

            // commit is reached only when the record delete and every link removal have finished
            // without throwing.
            tx.commit();
        }


        return success();
    }

    public IStatus modify(DataSet dataIn, DataSet dataOut) throws DataValidateException, WorkingException {
        DataRow headIn = dataIn.head();

        stopRun(Lang.as("客户跟进记录UID不允许为空!"), !headIn.hasValue("UID_"));
        stopRun(Lang.as("跟进内容不允许为空!"), !headIn.hasValue("Content_"));

        // The customer code is never changed here; only content, address and position are
        // rewritten on an existing record.
        EntityOne.open(this, FollowupEntity.class, headIn.getInt("UID_")).isEmptyThrow(() -> new WorkingException(Lang.as("找不到要修改的数据!"))).update(item -> {
            item.setContent_(headIn.getString("Content_"));
            item.setAddress_(headIn.getString("Address_"));
            item.setPosition_(headIn.getString("Position_"));
        });

        return success();
    }
}
