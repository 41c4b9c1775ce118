-- The forms platform's tables that the insight module reads, with the columns its SQL names.
-- Open H2 with DATABASE_TO_LOWER=TRUE so quoted lower case and unquoted names meet.
create table tenants (
  tenant varchar(64) primary key
);

create table resources (
  rid bigint primary key,
  path varchar(1024) not null,
  content blob,
  updated timestamp
);

create table formsubmissiontype (
  id bigint primary key,
  tenantid varchar(64) not null,
  dtype varchar(31) not null,
  formtypeid varchar(255),
  formtypeversion int,
  name varchar(255),
  ownerid varchar(255),
  applicationid varchar(255),
  applicationname varchar(255),
  deleted timestamp
);

create table formsubmission (
  id bigint primary key,
  tenantid varchar(64) not null,
  formid varchar(255),
  dtype varchar(31) not null,
  formsubmissiontype_formtype_id bigint references formsubmissiontype (id),
  state varchar(31),
  error boolean,
  errordescription varchar(4000),
  currentactivityid varchar(255),
  useridentifier varchar(255),
  email varchar(255),
  created timestamp,
  submitteddate timestamp,
  submitterid varchar(255),
  submitterinfo varchar(255),
  production boolean,
  lockdate timestamp,
  lockuseridentifier varchar(255),
  lockuserinfo varchar(255),
  deleted timestamp,
  version int
);

create table documentsubmission (
  id bigint primary key,
  documentsubmission_form_id bigint references formsubmission (id),
  dtype varchar(31) not null,
  name varchar(255),
  contenttype varchar(255),
  content blob
);

create table formsubmission_roleidentifier (
  formsubmission_roleidentifier_id bigint references formsubmission (id),
  elt varchar(255)
);

-- access granted on a submission: secured.resourceid is the submission id
create table secured (
  e_id bigint primary key,
  resourceid varchar(255)
);

create table securedoperation (
  e_id bigint primary key,
  secured_operations_e_id bigint references secured (e_id),
  operation varchar(31)
);

create table securedoperation_users (
  securedoperation_users_e_id bigint references securedoperation (e_id),
  elt varchar(255)
);

create table securedoperation_roles (
  securedoperation_roles_e_id bigint references securedoperation (e_id),
  elt varchar(255)
);
