-- Forms data for the tests and the README example: tenants t1 and t2 (d is the default tenant,
-- never indexed). Times are minutes before now, so the dashboards' "last n days" see them.
insert into tenants values ('d'), ('t1'), ('t2');

insert into resources (rid, path, updated, content) values
(1, '/users/t1/ann/sales/sales.application', localtimestamp,
 stringtoutf8('<Application id="sales" name="Sales" description="Sales desk" public="false"/>')),
(2, '/users/t1/ann/sales/order.formtype', localtimestamp, stringtoutf8('<FormType xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance" id="order" name="Order" description="Customer order" version="1" public="true" scope="TENANT">
  <operations operation="0"><users>eve</users><errorMessages/></operations>
  <operations operation="2">
    <users>
      fay
    </users>
    <roles>auditor</roles>
    <errorMessages/>
  </operations>
  <documentTypeSet>
    <documentTypes id="dt1">
      <rootElementType name="order">
        <modelGroupType>
          <particleTypes xsi:type="SimpleElementType" id="p1" name="customer" displayType="Text"/>
          <particleTypes xsi:type="SimpleElementType" id="p2" name="amount" displayType="Money"/>
          <particleTypes xsi:type="ComplexElementType" id="g1" name="items">
            <modelGroupType>
              <particleTypes xsi:type="SimpleElementType" id="p3" name="sku" maxOccurs="10"/>
            </modelGroupType>
          </particleTypes>
        </modelGroupType>
      </rootElementType>
    </documentTypes>
  </documentTypeSet>
  <keyIds>c1</keyIds>
  <keyIds>c2</keyIds>
  <keyIds>c3</keyIds>
  <rootControlType id="root">
    <controlTypes id="c1"><bindingType path="//particleTypes[@id=''p1'']"/></controlTypes>
    <controlTypes id="c2"><bindingType path="//particleTypes[@id=''p2'']"/></controlTypes>
    <controlTypes id="grp"><controlTypes id="c3"><bindingType path="//particleTypes[@id=''p3'']"/></controlTypes></controlTypes>
  </rootControlType>
  <settings><documentSet><documents type="dt1"><rootElement name="order" namespace="urn:order"/></documents></documentSet></settings>
</FormType>')),
(3, '/users/t1/ann/sales/approval/approval.flowtype', localtimestamp, stringtoutf8('<FlowType xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance" id="approval" name="Approval" description="Order approval" version="1" public="false">
  <operations operation="1"><users>carl</users><errorMessages/></operations>
  <documentTypeSet>
    <documentTypes id="dt2">
      <rootElementType name="request">
        <modelGroupType>
          <particleTypes xsi:type="SimpleElementType" id="q1" name="total" displayType="Quantity"/>
          <particleTypes xsi:type="SimpleElementType" id="q2" name="due" displayType="Date"/>
        </modelGroupType>
      </rootElementType>
    </documentTypes>
  </documentTypeSet>
  <keyIds>q1</keyIds>
  <keyIds>q2</keyIds>
  <activityTypes xsi:type="flow:StartType" id="s1" name="Start"/>
  <activityTypes xsi:type="flow:UserTaskType" id="s2" name="Review" user="carl"/>
  <activityTypes xsi:type="flow:ScriptType" id="s3" name="Check"/>
  <activityTypes xsi:type="flow:UserTaskType" id="s4" name="Approve" quickViewEnabled="true"><role>manager</role></activityTypes>
  <settings><documentSet><documents type="dt2"><rootElement name="request" namespace="urn:request"/></documents></documentSet></settings>
</FlowType>')),
(4, '/users/t1/ann/sales/draft.formtype', localtimestamp, null),
(11, '/users/t2/zed/hr/hr.application', localtimestamp,
 stringtoutf8('<Application id="hr" name="HR" description="People" public="true"/>')),
(12, '/users/t2/zed/hr/leave.formtype', localtimestamp, stringtoutf8('<FormType xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance" id="leave" name="Leave" description="Leave request" public="true">
  <documentTypeSet><documentTypes id="dt3"><rootElementType name="leave"><modelGroupType>
    <particleTypes xsi:type="SimpleElementType" id="p1" name="reason"/>
  </modelGroupType></rootElementType></documentTypes></documentTypeSet>
  <keyIds>c1</keyIds>
  <rootControlType id="root"><controlTypes id="c1"><bindingType path="//particleTypes[@id=''p1'']"/></controlTypes></rootControlType>
</FormType>'));

insert into formsubmissiontype (id, tenantid, dtype, formtypeid, formtypeversion, name, ownerid, applicationid, applicationname) values
(1, 't1', 'FormSubmissionType', 'order', 1, 'Order', 'ann', 'sales', 'Sales'),
(2, 't1', 'FlowSubmissionType', 'approval', 1, 'Approval', 'ann', 'sales', 'Sales'),
(3, 't2', 'FormSubmissionType', 'leave', null, 'Leave', 'zed', 'hr', 'HR'),
(9, 'd', 'FormSubmissionType', 'order', 1, 'Order', 'ann', 'sales', 'Sales');

insert into formsubmission (id, tenantid, formid, dtype, formsubmissiontype_formtype_id, state, error, errordescription,
  currentactivityid, useridentifier, email, created, submitteddate, submitterid, submitterinfo, production, deleted, version) values
(101, 't1', 'o1', 'FormSubmission', 1, 'SUBMITTED', false, null, null, null, null,
 dateadd('MINUTE', -4330, localtimestamp), dateadd('MINUTE', -4320, localtimestamp), 'bob', 'Bob B', true, null, null),
(102, 't1', 'o2', 'FormSubmission', 1, 'SUBMITTED', true, 'Mail failed', null, null, null,
 dateadd('MINUTE', -2890, localtimestamp), dateadd('MINUTE', -2880, localtimestamp), 'bob', 'Bob B', true, null, null),
(103, 't1', 'o3', 'FormSubmission', 1, 'PENDING', false, null, null, 'carl', null,
 dateadd('MINUTE', -1450, localtimestamp), dateadd('MINUTE', -1440, localtimestamp), 'dora', 'Dora D', true, null, null),
(104, 't1', 'o4', 'FormSubmission', 1, 'SAVED', false, null, null, null, 'dora@example.com',
 dateadd('MINUTE', -1210, localtimestamp), dateadd('MINUTE', -1200, localtimestamp), 'dora', 'Dora D', false, null, null),
(105, 't1', 'o5', 'FormSubmission', 1, 'SUBMITTED', false, null, null, null, null,
 dateadd('MINUTE', -710, localtimestamp), dateadd('MINUTE', -700, localtimestamp), 'eve', 'Eve E', true, null, 1),
(106, 't1', 'o5', 'FormSubmission', 1, 'SUBMITTED', false, null, null, null, null,
 dateadd('MINUTE', -710, localtimestamp), dateadd('MINUTE', -600, localtimestamp), 'eve', 'Eve E', true, null, null),
(107, 't1', 'o6', 'FormSubmission', 1, 'SUBMITTED', false, null, null, null, null,
 dateadd('MINUTE', -510, localtimestamp), dateadd('MINUTE', -500, localtimestamp), 'eve', 'Eve E', true, localtimestamp, null),
(108, 't1', 'o7', 'FormSubmission', 1, 'WAITING', false, null, null, null, null,
 dateadd('MINUTE', -310, localtimestamp), dateadd('MINUTE', -300, localtimestamp), 'eve', 'Eve E', true, null, null),
(201, 't1', 'a1', 'FlowSubmission', 2, 'PENDING', false, null, '_s1', null, null,
 dateadd('MINUTE', -7200, localtimestamp), dateadd('MINUTE', -7200, localtimestamp), 'bob', 'Bob B', true, null, null),
(202, 't1', 'a1', 'FlowSubmission', 2, 'PENDING', false, null, '_s2', 'carl', null,
 dateadd('MINUTE', -7200, localtimestamp), dateadd('MINUTE', -7140, localtimestamp), 'carl', 'Carl C', true, null, null),
(203, 't1', 'a1', 'FlowSubmission', 2, 'PENDING', false, null, '_s3', null, null,
 dateadd('MINUTE', -7200, localtimestamp), dateadd('MINUTE', -7020, localtimestamp), 'carl', 'Carl C', true, null, null),
(204, 't1', 'a1', 'FlowSubmission', 2, 'PENDING', false, null, '_s4', null, null,
 dateadd('MINUTE', -7200, localtimestamp), dateadd('MINUTE', -6960, localtimestamp), 'carl', 'Carl C', true, null, null),
(205, 't1', 'a1', 'FlowSubmission', 2, 'SUBMITTED', false, null, '_s4', null, null,
 dateadd('MINUTE', -7200, localtimestamp), dateadd('MINUTE', -6840, localtimestamp), 'mia', 'Mia M', true, null, null),
(211, 't1', 'a2', 'FlowSubmission', 2, 'PENDING', false, null, '_s1', null, null,
 dateadd('MINUTE', -1500, localtimestamp), dateadd('MINUTE', -1500, localtimestamp), 'bob', 'Bob B', true, null, null),
(212, 't1', 'a2', 'FlowSubmission', 2, 'PENDING', false, null, '_s2', 'carl', null,
 dateadd('MINUTE', -1500, localtimestamp), dateadd('MINUTE', -1470, localtimestamp), 'bob', 'Bob B', true, null, null),
(301, 't2', 'l1', 'FormSubmission', 3, 'SUBMITTED', false, null, null, null, null,
 dateadd('MINUTE', -2010, localtimestamp), dateadd('MINUTE', -2000, localtimestamp), 'yan', 'Yan Y', true, null, null),
(302, 't2', 'l2', 'FormSubmission', 3, 'PENDING', false, null, null, 'yan', null,
 dateadd('MINUTE', -1010, localtimestamp), dateadd('MINUTE', -1000, localtimestamp), 'yan', 'Yan Y', true, null, null),
(303, 't2', 'l3', 'FormSubmission', 3, 'SUBMITTED', true, 'Bad date', null, null, null,
 dateadd('MINUTE', -110, localtimestamp), dateadd('MINUTE', -100, localtimestamp), 'yan', 'Yan Y', true, null, null),
(901, 'd', 'x1', 'FormSubmission', 9, 'SUBMITTED', false, null, null, null, null,
 dateadd('MINUTE', -90, localtimestamp), dateadd('MINUTE', -80, localtimestamp), 'ann', 'Ann A', true, null, null);

update formsubmission set lockdate = localtimestamp, lockuseridentifier = 'carl', lockuserinfo = 'Carl C' where id = 103;

insert into documentsubmission (id, documentsubmission_form_id, dtype, name, contenttype, content) values
(1, 101, 'DocumentSubmission', 'order', 'text/xml;target-namespace=urn%3Aorder;',
 stringtoutf8('<order><customer>Acme</customer><amount>12.5</amount><items><sku>A1</sku><sku>B2</sku></items></order>')),
(2, 101, 'AttachmentSubmission', 'scan.pdf', 'application/pdf', stringtoutf8('%PDF')),
(3, 106, 'DocumentSubmission', 'order', 'text/xml;target-namespace=urn%3Aorder;',
 stringtoutf8('<order><customer>Bolt</customer><amount>99</amount></order>')),
(4, 103, 'DocumentSubmission', 'order', 'text/xml;target-namespace=urn%3Aorder;', stringtoutf8('<order><customer>')),
(5, 205, 'DocumentSubmission', 'request', 'text/xml;target-namespace=urn%3Arequest;',
 stringtoutf8('<request><total>3</total><due>2026-12-20</due></request>')),
(6, 301, 'DocumentSubmission', 'leave', 'text/xml', stringtoutf8('<leave><reason>Trip</reason></leave>'));

insert into formsubmission_roleidentifier (formsubmission_roleidentifier_id, elt) values
(108, 'clerk'), (204, 'manager');

insert into secured (e_id, resourceid) values (1, '101'), (2, '205'), (3, '212');
insert into securedoperation (e_id, secured_operations_e_id, operation) values
(1, 1, 'SUBMISSION_VIEW'), (2, 1, 'SUBMISSION_EDIT'), (3, 2, 'MODIFY_TASK'), (4, 3, 'MODIFY_TASK');
insert into securedoperation_users (securedoperation_users_e_id, elt) values (1, 'eve'), (3, 'carl');
insert into securedoperation_roles (securedoperation_roles_e_id, elt) values (2, 'auditor'), (4, 'manager');
